package net.galnenia.commons.aop.aspect;

/**
 * Replace advice that gets the target object, the method name and the arguments; it runs in place
 * of the call; its result is the method's result.
 *
 * @param <T> the type of the target object
 */
public interface NormalReplaceAdvice<T> extends NormalAdvice, ReplaceAdvice {

    /**
     * The advised method is not called; this value becomes its result.
     */
    Object call(T obj, String method, Object[] args) throws Exception;
}
