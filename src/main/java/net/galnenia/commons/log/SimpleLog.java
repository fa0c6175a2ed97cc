/*
 * Writes every log call straight to the console. debug, info and warn go to standard output, while
 * error and fatal go to standard error, and stack traces go to the same stream as their level. As
 * a LogProvider it hands out the one shared instance for any name or class, so all loggers
 * obtained from it are one object with no per-name state.
 */
package net.galnenia.commons.log;

/**
 * 默认的日志实现，输出到控制台
 * 
 *
 */
public class SimpleLog extends AbstractLog implements LogProvider {
    /**
     * The private constructor makes this the only instance.
     */
    public final static SimpleLog INSTANCE = new SimpleLog();

    private SimpleLog() {
    }

    @Override
    public void debug(String s) {
        System.out.println(s);
    }

    @Override
    public void warn(String s) {
        System.out.println(s);
    }

    @Override
    public void fatal(String s) {
        System.err.println(s);
    }

    @Override
    public void info(String s) {
        System.out.println(s);
    }

    @Override
    public void error(String s) {
        System.err.println(s);
    }

    @Override
    public void warn(Throwable th) {
        th.printStackTrace(System.out);
    }

    @Override
    public void warn(String s, Throwable th) {
        System.out.println(s);
        th.printStackTrace(System.out);
    }

    @Override
    public void error(Throwable th) {
        th.printStackTrace(System.err);
    }

    @Override
    public void error(String s, Throwable th) {
        System.err.println(s);
        th.printStackTrace(System.err);
    }

    @Override
    public void fatal(Throwable th) {
        th.printStackTrace(System.err);

    }

    @Override
    public void fatal(String s, Throwable th) {
        System.err.println(s);
        th.printStackTrace(System.err);

    }

    @Override
    public Log getLog(String name) {
        // The name is ignored, and every caller gets this same instance.
        return this;
    }

    @Override
    public Log getLog(Class<?> c) {
        return this;
    }

}
