package net.galnenia.commons.aop.aspect;

/**
 * Advice whose hooks also get the call's arguments.
 */
public interface NormalAdvice extends Advice {
}
