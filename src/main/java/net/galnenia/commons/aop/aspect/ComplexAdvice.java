package net.galnenia.commons.aop.aspect;

/**
 * Advice whose hooks also get the parameter types, the return type and the parameter names.
 */
public interface ComplexAdvice extends Advice {
}
