/*
 * Converts the Inputable passed to change into the Word format named by type through
 * OfficeUtils.xmlToWord; if conversion or writing throws, the error is logged and the unconverted
 * input is written to out instead.
 */
package net.galnenia.crud.exporters;

import java.io.OutputStream;

import net.galnenia.activex.OfficeUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Inputable;

public class WordDataExporter extends XmlWordDataExporter {

    static {
        OfficeUtils.class.getName();
    }

    private String type;

    public WordDataExporter(String type) {
        this.type = type;
    }

    protected void change(Inputable in, OutputStream out) throws Exception {
        try {
            Inputable word = OfficeUtils.xmlToWord(in, type);
            word.writeTo(out);
        } catch (Throwable ex) {
            ExceptionUtils.logException(ex);
            in.writeTo(out);
        }
    }
}
