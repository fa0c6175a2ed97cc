package net.galnenia.commons.aop.aspect;

/**
 * Finally advice that gets the target object, the method name, the arguments, the parameter types,
 * the return type and the parameter names; it runs after the call in every case.
 *
 * @param <T> the type of the target object
 */
public interface ComplexFinallyAdvice<T> extends ComplexAdvice, FinallyAdvice {

    /**
     * Runs whether the call returned or threw; it has no result to change the method's.
     */
    void finallyHandle(T obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception;
}
