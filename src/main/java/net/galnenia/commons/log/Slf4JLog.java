/*
 * Forwards each Log call to the matching level of an SLF4J Logger that LoggerFactory gives for a
 * name or class, and passes throwables as SLF4J's exception argument so the backend receives their
 * stack.
 */
package net.galnenia.commons.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log over an SLF4J logger; fatal goes to SLF4J's error level, which has nothing above it.
 */
public class Slf4JLog extends AbstractLog {

    private final Logger logger;

    public Slf4JLog(String name) {
        logger = LoggerFactory.getLogger(name);
    }

    public Slf4JLog(Class<?> c) {
        logger = LoggerFactory.getLogger(c);
    }

    @Override
    public void debug(String s) {
        logger.debug(s);
    }

    @Override
    public void info(String s) {
        logger.info(s);
    }

    @Override
    public void warn(String s) {
        logger.warn(s);
    }

    @Override
    public void warn(Throwable th) {
        // The throwable's message becomes the log text and may be null; SLF4J takes the throwable
        // as the last argument.
        logger.warn(th.getMessage(), th);
    }

    @Override
    public void warn(String s, Throwable th) {
        logger.warn(s, th);
    }

    @Override
    public void error(String s) {
        // Also receives AbstractLog's error with a stack, as one multi-line message.
        logger.error(s);
    }

    @Override
    public void error(Throwable th) {
        logger.error(th.getMessage(), th);
    }

    @Override
    public void error(String s, Throwable th) {
        logger.error(s, th);
    }

    @Override
    public void fatal(String s) {
        logger.error(s);
    }

    @Override
    public void fatal(Throwable th) {
        logger.error(th.getMessage(), th);
    }

    @Override
    public void fatal(String s, Throwable th) {
        logger.error(s, th);
    }
}
