package net.galnenia.commons.aop.aspect;

/**
 * Catch advice that gets the target object, the method name and the arguments; it runs when the
 * call throws ex; a non-null result is returned instead of rethrowing.
 *
 * @param <T> the type of the target object
 */
public interface NormalCatchAdvice<T> extends NormalAdvice, CatchAdvice {

    /**
     * Return null to rethrow ex, or a value to return it instead.
     */
    Object catchHandle(T obj, String method, Object[] args, Throwable ex) throws Exception;
}
