/*
 * Writes CSV text: one header line of column titles, then one comma-separated line per entity.
 * Cell text comes from each column. The export listener, if set, receives the total count and one
 * inc per row.
 */
package net.galnenia.crud.exporters;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.TextColumn;

public class CsvDataExporter implements DataExporter
{
	public CsvDataExporter()
	{
	
	}
	
	@Override
	public void export(List<?> datas, List<Column> columns, ExportParameters parameters, OutputStream out) throws Exception 
	{
		ExportListener listener = parameters.getListener();
		if(listener != null)
			listener.setTotalCount(datas.size());
		
		// Column groups are flattened so that header titles and row cells line up one to one.
		columns = CrudViewUtils.flatten(columns);
		PrintWriter writer = new PrintWriter(out);
		
		boolean first = true;
		for(Column column : columns)
		{
			if(first)
				first = false;
			else 
				writer.print(",");
			writer.print(column.getTitle());
		}
		
		for(Object entity : datas)
		{
			if(listener != null)
				listener.inc();
			
			// The line break comes before each row, so the output ends without a trailing newline.
			writer.println();
			first = true;
			for(Column column : columns)
			{
				if(first)
					first = false;
				else 
					writer.print(",");
				
				// Every flattened column must be a TextColumn, or this cast throws
				// ClassCastException.
				writer.print(((TextColumn)column).getText(entity));
			}
		}
		
		// The writer is flushed but not closed, so the caller keeps ownership of the stream.
		writer.flush();
	}

	@Override
	public void export(Object entity, ExportParameters parameters, OutputStream out) 
	{
		
	}
}
