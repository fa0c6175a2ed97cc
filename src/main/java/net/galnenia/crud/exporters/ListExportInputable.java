/*
 * Deferred export of a list of records with columns. Construction resolves the exporter, and
 * writeTo runs it. IOException, RuntimeException and Error pass through unchanged; only other
 * checked exceptions are wrapped in an IOException.
 */
package net.galnenia.crud.exporters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.galnenia.commons.util.Inputable;
import net.galnenia.crud.view.Column;

public class ListExportInputable extends Inputable.AbstractInput
{
	private DataExporter exporter;
	private List<Column> columns;
	private List<?> datas;
	private ExportParameters parameters;
	
    public ListExportInputable(DataExporter exporter, List<Column> columns, List<?> datas, ExportParameters parameters)
    {
    	this.exporter = exporter;
    	this.columns = columns;
    	this.datas = datas;
    	this.parameters = parameters;
    }
    
    /**
     * An unsupported type fails at construction with IllegalArgumentException, before any output
     * is written.
     */
    public ListExportInputable(String type, List<Column> columns, List<?> datas, ExportParameters parameters)
    {
    	this.exporter = DataExporters.getExporter(type);
    	if(exporter == null)
    		throw new IllegalArgumentException("unsupported file type " + type);
    	
    	this.columns = columns;
    	this.datas = datas;
    	this.parameters = parameters;
    }

	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		try
		{
			exporter.export(datas, columns, parameters, out);
		}
		catch(IOException ex)
		{
			throw ex;
		}
		catch(RuntimeException ex)
		{
			throw ex;
		}
		catch(Error ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new IOException(ex);
		}
	}
}
