/*
 * Exports by building Word XML through the parent class, then converting it to HTML with
 * OfficeUtils and streaming the converted file from the application path to the output.
 */
package net.galnenia.crud.exporters;

import java.io.OutputStream;

import net.galnenia.activex.OfficeUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.SystemConfig;

public class HtmlDataExporter extends XmlWordDataExporter 
{	
	/**
	 * Referencing OfficeUtils here makes it load when this class initializes, so a missing
	 * dependency shows up at that point.
	 */
	static
	{ 
		OfficeUtils.class.getName();
	}
	
    @Override
    protected void change(Inputable in, OutputStream out) throws Exception
    {
    	String path = OfficeUtils.wordToHtml(in, "xml");
        IOUtils.fileToStream(SystemConfig.getInstance().getAppPath(path), out);
    }
}
