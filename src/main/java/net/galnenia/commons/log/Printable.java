/*
 * Contract for an output that takes lines and pushes them out on flush.
 */
package net.galnenia.commons.log;

/**
 * 可打印信息接口
 * 
 *
 */
public interface Printable {
    public void println(String s);

    public void flush();
}
