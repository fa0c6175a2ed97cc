/*
 * Returns the Printable given at construction on every call, with no rolling or fallback.
 */
package net.galnenia.commons.log;

public class SimplePrintableProvider implements PrintableProvider {

    private Printable printable;

    public SimplePrintableProvider(Printable printable) {
        this.printable = printable;
    }

    @Override
    public Printable getPrintable() {
        return printable;
    }

}
