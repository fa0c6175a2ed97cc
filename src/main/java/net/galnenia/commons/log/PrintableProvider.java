/*
 * Supplies the Printable that log output should currently go to.
 */
package net.galnenia.commons.log;

/**
 * 提供可打印信息
 * 
 *
 */
public interface PrintableProvider {
    public Printable getPrintable();
}
