/*
 * Registry that maps a file extension to an exporter class, filled once when the class initializes
 * and using the crud configuration's bean provider. Lookups lowercase the type before asking the
 * container.
 */
package net.galnenia.crud.exporters;

import net.galnenia.commons.collections.OperatorContainer;
import net.galnenia.crud.CrudConfig;

/**
 * Data exporters container
 * @see OperatorContainer
 * 
 *
 */
public final class DataExporters
{
	private final static OperatorContainer<DataExporter> containser = new OperatorContainer<DataExporter>(DataExporter.class);
	
	static
	{
		containser.setBeanProvider(CrudConfig.getContext().getBeanProvider());		
		containser.addOperator("csv", CsvDataExporter.class);
		containser.addOperator("txt", CsvDataExporter.class);
		containser.addOperator("xls", XlsDataExporter.class);
		containser.addOperator("xlsx", XlsxDataExporter.class);
		
		// If registering the Doc or Docx exporter throws anything, XmlWordDataExporter is
		// registered under that extension instead.
		try
		{
			containser.addOperator("doc", DocDataExporter.class);
		}
		catch(Throwable ex)
		{
			containser.addOperator("doc", XmlWordDataExporter.class);
		}
		
		try
		{
			containser.addOperator("docx", DocxDataExporter.class);
		}
		catch(Throwable ex)
		{
			containser.addOperator("docx", XmlWordDataExporter.class);
		}
		
		// If HTML registration throws, the error is swallowed and "html" stays unregistered.
		try
		{		
			containser.addOperator("html", HtmlDataExporter.class);
		}
		catch(Throwable ex){}
	}
	
	private DataExporters()
	{
		
	}
	
	/**
	 * 
	 * @param type file type, extends like csv,xls,xlsx,doc,docx,html
	 * @return
	 */
	public static DataExporter getExporter(String type)
	{
		// Lowercasing lets "XLS" match "xls"; a null type throws NullPointerException here.
		return containser.getOperator(type.toLowerCase());
	}
}
