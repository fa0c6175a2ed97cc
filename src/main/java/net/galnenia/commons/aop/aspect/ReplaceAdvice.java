package net.galnenia.commons.aop.aspect;

/**
 * Advice run in place of the advised method; its result is the method's result.
 */
public interface ReplaceAdvice extends Advice {
}
