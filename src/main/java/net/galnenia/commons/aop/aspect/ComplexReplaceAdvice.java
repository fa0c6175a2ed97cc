package net.galnenia.commons.aop.aspect;

/**
 * Replace advice that gets the target object, the method name, the arguments, the parameter types,
 * the return type and the parameter names; it runs in place of the call; its result is the
 * method's result.
 *
 * @param <T> the type of the target object
 */
public interface ComplexReplaceAdvice<T> extends ComplexAdvice, ReplaceAdvice {

    /**
     * The advised method itself is not called; the value returned here becomes its result.
     */
    Object call(T obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception;
}
