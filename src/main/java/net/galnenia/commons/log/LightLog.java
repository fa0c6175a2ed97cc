package net.galnenia.commons.log;

/**
 * The few log calls that pools and persistence managers need.
 */
public interface LightLog {

    /**
     * Log extends this, so any Log can be given to code that needs only these calls.
     */
    public void info(String s);

    public void error(Throwable th);

    public void error(String s, Throwable th);

    /**
     * Logs the message followed by the given stack, e.g. where a pooled object was taken.
     */
    public void error(String s, StackTraceElement[] es);
}
