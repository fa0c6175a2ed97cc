package net.galnenia.commons.aop.aspect;

/**
 * Replace advice that gets the target object and the method name; it runs in place of the call;
 * its result is the method's result.
 *
 * @param <T> the type of the target object
 */
public interface SimpleReplaceAdvice<T> extends SimpleAdvice, ReplaceAdvice {

    /**
     * The advised method is not called; this value is its result.
     */
    Object call(T obj, String method) throws Exception;
}
