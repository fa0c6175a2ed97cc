/*
 * Appends printed lines to a StringBuilder that toString returns. flush does nothing, so the text
 * is available as soon as it is printed.
 */
package net.galnenia.commons.log;

/**
 * StringBuilder输出
 *
 */
public class StringBuilderPrintable implements Printable {

    private StringBuilder buffer;

    public StringBuilderPrintable() {
        this.buffer = new StringBuilder();
    }

    /**
     * The given builder is written to directly, so the caller sees each line as it is added.
     */
    public StringBuilderPrintable(StringBuilder buffer) {
        this.buffer = buffer;
    }

    @Override
    public void println(String s) {
        // Uses CRLF line endings, unlike the bare newline in MailPrintable.
        buffer.append(s).append("\r\n");
    }

    @Override
    public void flush() {

    }

    @Override
    public String toString() {
        return buffer.toString();
    }

}
