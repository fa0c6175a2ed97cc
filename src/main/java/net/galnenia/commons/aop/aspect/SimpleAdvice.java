package net.galnenia.commons.aop.aspect;

/**
 * Advice whose hooks get only the target object and the method name.
 */
public interface SimpleAdvice extends Advice {
}
