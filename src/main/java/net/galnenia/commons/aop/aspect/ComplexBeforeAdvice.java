package net.galnenia.commons.aop.aspect;

/**
 * Before advice that gets the target object, the method name, the arguments, the parameter types,
 * the return type and the parameter names; it runs before the call; a non-null result is returned
 * instead of calling the method.
 *
 * @param <T> the type of the target object
 */
public interface ComplexBeforeAdvice<T> extends ComplexAdvice, BeforeAdvice {

    /**
     * Return null to go on with the call, a value to skip it, or Advice.EMPTY for the default
     * value.
     */
    Object beforeCall(T obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception;
}
