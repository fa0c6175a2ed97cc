package net.galnenia.crud.exporters;

/**
 * Word exporter fixed to the docx format through the parent constructor.
 */
public class DocxDataExporter extends WordDataExporter
{
	public DocxDataExporter()
	{
		super("docx");
	}
}
