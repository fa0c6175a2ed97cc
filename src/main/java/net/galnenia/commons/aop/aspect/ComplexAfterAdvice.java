package net.galnenia.commons.aop.aspect;

/**
 * After advice that gets the target object, the method name, the arguments, the parameter types,
 * the return type and the parameter names; it runs after the call with its (boxed) result; a non-
 * null result replaces it.
 *
 * @param <T> the type of the target object
 */
public interface ComplexAfterAdvice<T> extends ComplexAdvice, AfterAdvice {

    /**
     * Return null to keep the method's result, or Advice.EMPTY to make it return its default
     * value.
     */
    Object afterCall(T obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Object result) throws Exception;
}
