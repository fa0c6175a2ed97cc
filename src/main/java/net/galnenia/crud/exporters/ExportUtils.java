/*
 * Builds a downloadable InputFile whose content an Inputable produces lazily. The file name is the
 * parameters' file name resolved for the current crud's language, plus "." and the type. For
 * example, "orders" with "xlsx" gives "orders.xlsx". An unsupported type fails right away, because
 * the Inputable constructor throws IllegalArgumentException.
 */
package net.galnenia.crud.exporters;

import java.util.List;

import net.galnenia.commons.util.InputFile;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.CrudViewUtils;

/**
 * Export helper
 *
 */
public final class ExportUtils
{	
	private ExportUtils()
	{
		
	}
	
	public static InputFile export(List<?> datas, List<Column> columns, ExportParameters parameters, String type) throws Exception
	{
		// columns and parameters are checked up front; datas is passed on as given.
		if(columns == null)
			throw new NullPointerException("columns may not be null");
		
		if(parameters == null)
			throw new NullPointerException("parameters may not be null");
		
		String fileName = parameters.getFileName();
		fileName = CrudViewUtils.getValueWithLanguage(fileName, CrudConfig.getContext().getCrud());
					
		return new InputFile(new ListExportInputable(type, columns, datas, parameters), fileName + "." + type);
	}
	
	public static InputFile export(Object entity, ExportParameters parameters, String type)
	{
		if(parameters == null)
			throw new NullPointerException("parameters may not be null");
			
		String fileName = parameters.getFileName();
		fileName = CrudViewUtils.getValueWithLanguage(fileName, CrudConfig.getContext().getCrud());
					
		return new InputFile(new EntityExportInputable(type, entity, parameters), fileName + "." + type);
	}
}
