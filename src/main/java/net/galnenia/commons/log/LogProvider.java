package net.galnenia.commons.log;

/**
 * Creates the logs that LogManager hands out.
 */
public interface LogProvider {

    /**
     * PrintableLog implements this and returns a new log on every call.
     */
    public Log getLog(String name);

    public Log getLog(Class<?> c);
}
