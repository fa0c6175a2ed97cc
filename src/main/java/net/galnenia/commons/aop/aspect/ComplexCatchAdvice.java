package net.galnenia.commons.aop.aspect;

/**
 * Catch advice that gets the target object, the method name, the arguments, the parameter types,
 * the return type and the parameter names; it runs when the call throws ex; a non-null result is
 * returned instead of rethrowing.
 *
 * @param <T> the type of the target object
 */
public interface ComplexCatchAdvice<T> extends ComplexAdvice, CatchAdvice {

    /**
     * Return null to rethrow ex, a value to return it instead, or Advice.EMPTY for the default
     * value.
     */
    Object catchHandle(T obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Throwable ex) throws Exception;
}
