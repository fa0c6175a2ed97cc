/*
 * Adapts a PrintWriter to TemplateWriter, forwarding each call and returning this so calls can be
 * chained.
 */
package net.galnenia.proteus;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * TemplateWriter straight onto a PrintWriter, with no buffer of its own, so text written through
 * toWriter() keeps its place among template output. A null value writes nothing.
 */
public class BaseTemplateWriter implements TemplateWriter {
    /**
     * The same instance is handed out by toWriter, so any write through it lands in order with the
     * rest.
     */
    private final PrintWriter writer;

    public BaseTemplateWriter(PrintWriter writer) {
        this.writer = writer;
    }

    @Override
    public TemplateWriter write(String s) throws IOException {
        if (s != null) {
            writer.write(s);
        }
        return this;
    }

    @Override
    public TemplateWriter write(Object s) throws IOException {
        if (s != null) {
            writer.write(s.toString());
        }
        return this;
    }

    @Override
    public TemplateWriter write(StringBuilder buffer) throws IOException {
        if (buffer != null) {
            // Appends the builder as a CharSequence.
            writer.append(buffer);
        }
        return this;
    }

    @Override
    public TemplateWriter writeln(String s) throws IOException {
        write(s);
        // PrintWriter.println ends the line with the platform line separator, not always "\n".
        writer.println();
        return this;
    }

    @Override
    public TemplateWriter write(char[] cbuf, int off, int len) throws IOException {
        // Unlike the other writes there is no null check; the range goes straight to PrintWriter.
        writer.write(cbuf, off, len);
        return this;
    }

    @Override
    public void flush() throws IOException {
        // PrintWriter does not throw IOException; write errors show only through its checkError.
        writer.flush();
    }

    @Override
    public PrintWriter toWriter() throws IOException {
        return writer;
    }
}
