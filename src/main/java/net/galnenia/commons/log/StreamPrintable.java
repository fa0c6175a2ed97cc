package net.galnenia.commons.log;

import java.io.PrintStream;

/**
 * Prints lines to a PrintStream, e.g. an open log file.
 */
public class StreamPrintable implements Printable {

    private final PrintStream out;

    public StreamPrintable(PrintStream out) {
        this.out = out;
    }

    @Override
    public void println(String s) {
        // PrintStream throws no IOException. A failed write only sets its error flag.
        out.println(s);
    }

    @Override
    public void flush() {
        out.flush();
    }

    /**
     * Lines printed after this are lost.
     */
    public void close() {
        out.close();
    }
}
