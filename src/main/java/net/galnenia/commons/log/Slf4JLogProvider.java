/*
 * Hands out loggers backed by SLF4J; construction fails when SLF4J is not on the classpath.
 */
package net.galnenia.commons.log;

import org.slf4j.LoggerFactory;

public class Slf4JLogProvider implements LogProvider {

    public Slf4JLogProvider() {
        LoggerFactory.class.getName(); // 类检查，如果不存在将抛错
    }

    @Override
    public Log getLog(String name) {
        // A new Slf4JLog is built on every call; none are cached.
        return new Slf4JLog(name);
    }

    @Override
    public Log getLog(Class<?> c) {
        return new Slf4JLog(c);
    }

}
