package net.galnenia.commons.aop.aspect;

/**
 * Advice run before the advised method; a non-null result is returned in place of the call.
 */
public interface BeforeAdvice extends Advice {
}
