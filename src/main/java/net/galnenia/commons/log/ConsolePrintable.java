/*
 * Sends log lines to System.out through the one shared instance OUT.
 */
package net.galnenia.commons.log;

/**
 * Prints lines to the console (System.out).
 */
public class ConsolePrintable implements Printable {

    public final static ConsolePrintable OUT = new ConsolePrintable();

    /**
     * Private, so OUT stays the only instance.
     */
    private ConsolePrintable() {
    }

    @Override
    public void println(String s) {
        System.out.println(s);
    }

    @Override
    public void flush() {
        System.out.flush();
    }
}
