package net.galnenia.commons.aop.aspect;

/**
 * Finally advice that gets the target object and the method name; it runs after the call in every
 * case.
 *
 * @param <T> the type of the target object
 */
public interface SimpleFinallyAdvice<T> extends SimpleAdvice, FinallyAdvice {

    /**
     * Runs whether the call returned or threw; nothing is returned.
     */
    void finallyHandle(T obj, String method) throws Exception;
}
