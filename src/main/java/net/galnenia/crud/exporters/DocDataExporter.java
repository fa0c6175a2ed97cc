package net.galnenia.crud.exporters;

/**
 * Word exporter fixed to the doc format through the parent constructor.
 */
public class DocDataExporter extends WordDataExporter
{
	public DocDataExporter()
	{
		super("doc");
	}
}
