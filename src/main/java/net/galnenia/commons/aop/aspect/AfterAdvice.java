package net.galnenia.commons.aop.aspect;

/**
 * Advice run after the advised method returned; a non-null result replaces the method's result.
 */
public interface AfterAdvice extends Advice {
}
