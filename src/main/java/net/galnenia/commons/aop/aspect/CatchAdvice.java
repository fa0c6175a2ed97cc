package net.galnenia.commons.aop.aspect;

/**
 * Advice run when the advised method throws; a non-null result is returned instead of rethrowing.
 */
public interface CatchAdvice extends Advice {
}
