/*
 * Overrides every Log method with an empty body, so INSTANCE can stand wherever a log is required
 * and each call does nothing.
 */
package net.galnenia.commons.log;

/**
 * A log that drops everything; callers treat it as "no log".
 */
public class EmptyLog extends AbstractLog {

    public final static EmptyLog INSTANCE = new EmptyLog();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private EmptyLog() {
    }

    @Override
    public void debug(String s) {
    }

    @Override
    public void info(String s) {
    }

    @Override
    public void warn(String s) {
    }

    @Override
    public void warn(Throwable th) {
    }

    @Override
    public void warn(String s, Throwable th) {
    }

    @Override
    public void error(String s) {
    }

    @Override
    public void error(Throwable th) {
    }

    @Override
    public void error(String s, Throwable th) {
    }

    /**
     * Overridden too, so the stack text that AbstractLog builds is never assembled.
     */
    @Override
    public void error(String s, StackTraceElement[] es) {
    }

    @Override
    public void fatal(String s) {
    }

    @Override
    public void fatal(Throwable th) {
    }

    @Override
    public void fatal(String s, Throwable th) {
    }
}
