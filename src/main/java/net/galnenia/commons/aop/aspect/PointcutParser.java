package net.galnenia.commons.aop.aspect;

/**
 * Builds the pointcut an aspect class declares.
 */
public interface PointcutParser {

    /**
     * Returns null when the class declares no pointcut.
     */
    Pointcut parse(Class c);
}
