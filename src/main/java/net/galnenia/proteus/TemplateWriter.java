/*
 * Output target for rendered text: each write variant returns a TemplateWriter so calls can chain,
 * flush flushes output, and toWriter exposes a PrintWriter.
 */
package net.galnenia.proteus;

import java.io.IOException;
import java.io.PrintWriter;

public interface TemplateWriter {
    TemplateWriter write(String s) throws IOException;
    TemplateWriter write(Object s) throws IOException;
    TemplateWriter write(StringBuilder buffer) throws IOException;
    TemplateWriter writeln(String s) throws IOException;
    TemplateWriter write(char[] cbuf, int off, int len) throws IOException;
    
    void flush() throws IOException;
    
    PrintWriter toWriter() throws IOException;
}
