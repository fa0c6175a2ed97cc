/*
 * Adapts the JspWriter API to a PrintWriter so tag handlers can write template output. The public
 * constructor makes the page writer over the template's writer, with no buffer. The package
 * constructor makes a body content whose PrintWriter fills its own CharArrayWriter and whose
 * enclosing writer goes to BodyContent. Every write and print goes to that PrintWriter, so the two
 * kinds differ only in clear, getReader, getString and writeOut.
 */
package net.galnenia.proteus.jsp;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * JspWriter for tags run in templates. The page writer writes straight to the template's
 * PrintWriter and has no buffer; a body content (made by the page context for buffered tag
 * bodies) collects its text until the tag reads it.
 */
public class JspWriterImp extends BodyContent {
    /**
     * Receives all output; for a body content it wraps buffer.
     */
    private final PrintWriter writer;
    /**
     * Null exactly for the page writer, and the methods below test this null to tell the two kinds
     * apart.
     */
    private final CharArrayWriter buffer;

    public JspWriterImp(PrintWriter writer) {
        super(null);
        this.writer = writer;
        this.buffer = null;
    }

    JspWriterImp(JspWriter enclosingWriter) {
        super(enclosingWriter);
        this.buffer = new CharArrayWriter();
        // A PrintWriter over a Writer keeps no buffer of its own, so getString sees text as soon
        // as it is printed.
        this.writer = new PrintWriter(buffer);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Writer's default write(String) and write(int) end in this method.
        writer.write(cbuf, off, len);
    }

    @Override
    public void newLine() throws IOException {
        writer.println();
    }

    @Override
    public void print(boolean b) throws IOException {
        // PrintWriter reports errors through checkError rather than IOException, so these print
        // methods do not throw from the writer.
        writer.print(b);
    }

    @Override
    public void print(char c) throws IOException {
        writer.print(c);
    }

    @Override
    public void print(int i) throws IOException {
        writer.print(i);
    }

    @Override
    public void print(long l) throws IOException {
        writer.print(l);
    }

    @Override
    public void print(float f) throws IOException {
        writer.print(f);
    }

    @Override
    public void print(double d) throws IOException {
        writer.print(d);
    }

    @Override
    public void print(char[] s) throws IOException {
        writer.print(s);
    }

    @Override
    public void print(String s) throws IOException {
        writer.print(s);
    }

    @Override
    public void print(Object obj) throws IOException {
        writer.print(obj);
    }

    @Override
    public void println() throws IOException {
        writer.println();
    }

    @Override
    public void println(boolean x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(char x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(int x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(long x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(float x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(double x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(char[] x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(String x) throws IOException {
        writer.println(x);
    }

    @Override
    public void println(Object x) throws IOException {
        writer.println(x);
    }

    /**
     * Empties a body content; the page writer has no buffer to empty.
     */
    @Override
    public void clear() throws IOException {
        if (buffer == null) {
            throw new IOException("no buffer to clear");
        }
        // reset keeps the array but drops the collected text, so the next text starts from empty.
        buffer.reset();
    }

    @Override
    public void clearBuffer() throws IOException {
        // Unlike clear, this does nothing on the page writer instead of throwing.
        if (buffer != null) {
            buffer.reset();
        }
    }

    @Override
    public void flush() throws IOException {
        // For a body content, flushing ends in buffer and does not reach the enclosing writer.
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Close only flushes, so the template's writer stays open and a body content stays
        // readable.
        writer.flush();
    }

    @Override
    public int getRemaining() {
        // Always 0, for the page writer and for a body content, whose array grows as needed.
        return 0;
    }

    @Override
    public Reader getReader() {
        // The reader works on a copy taken now; text written later is not seen, and the page
        // writer gives an empty reader.
        return new CharArrayReader(buffer == null ? new char[0] : buffer.toCharArray());
    }

    @Override
    public String getString() {
        return buffer == null ? "" : buffer.toString();
    }

    @Override
    public void writeOut(Writer out) throws IOException {
        if (buffer != null) {
            // Copies the collected text without emptying buffer; the page writer writes nothing.
            buffer.writeTo(out);
        }
    }
}
