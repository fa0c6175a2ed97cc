package net.galnenia.commons.aop.aspect;

/**
 * Finally advice that gets the target object, the method name and the arguments; it runs after the
 * call in every case.
 *
 * @param <T> the type of the target object
 */
public interface NormalFinallyAdvice<T> extends NormalAdvice, FinallyAdvice {

    /**
     * Runs whether the call returned or threw; it cannot replace the result.
     */
    void finallyHandle(T obj, String method, Object[] args) throws Exception;
}
