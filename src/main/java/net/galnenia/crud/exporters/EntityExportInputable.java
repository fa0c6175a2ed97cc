/*
 * Deferred export of a single entity. It holds the exporter, the entity and the parameters, and
 * runs the export only when writeTo is called. Every non-IO exception, runtime ones included, is
 * wrapped in an IOException.
 */
package net.galnenia.crud.exporters;

import java.io.IOException;
import java.io.OutputStream;

import net.galnenia.commons.util.Inputable;

public class EntityExportInputable extends Inputable.AbstractInput
{
	private DataExporter exporter;
	private Object entity;
	private ExportParameters parameters; 
	
    /**
     * Leaves every field null, so writeTo fails unless the fields are set some other way.
     */
    public EntityExportInputable()
    {
    	
    }
    
    public EntityExportInputable(DataExporter exporter, Object entity, ExportParameters parameters)
    {
    	this.exporter = exporter;
    	this.entity = entity;
    	this.parameters = parameters;
    }
    
    /**
     * Resolves the exporter by file type at construction, so an unsupported type fails here with
     * IllegalArgumentException rather than when writing.
     */
    public EntityExportInputable(String type, Object entity, ExportParameters parameters)
    {
    	this.exporter = DataExporters.getExporter(type);
    	if(exporter == null)
    		throw new IllegalArgumentException("unsupported file type " + type);
    	
    	this.entity = entity;
    	this.parameters = parameters;
    }

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		try
		{
			exporter.export(entity, parameters, out);
		}
		catch(IOException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
}
