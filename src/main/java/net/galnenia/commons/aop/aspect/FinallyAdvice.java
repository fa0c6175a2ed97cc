package net.galnenia.commons.aop.aspect;

/**
 * Advice run after the advised method, whether it returned or threw.
 */
public interface FinallyAdvice extends Advice {
}
