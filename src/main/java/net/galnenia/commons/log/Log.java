package net.galnenia.commons.log;

/**
 * A named log with debug, info, warn, error and fatal levels.
 */
public interface Log extends LightLog {

    public void debug(String s);

    public void warn(String s);

    public void warn(Throwable th);

    public void warn(String s, Throwable th);

    public void error(String s);

    public void fatal(String s);

    /**
     * Without a message, PrintableLog writes the throwable alone and Slf4JLog uses the throwable's
     * message.
     */
    public void fatal(Throwable th);

    public void fatal(String s, Throwable th);
}
