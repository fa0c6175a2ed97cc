package net.galnenia.commons.aop.aspect;

/**
 * Catch advice that gets the target object and the method name; it runs when the call throws ex; a
 * non-null result is returned instead of rethrowing.
 *
 * @param <T> the type of the target object
 */
public interface SimpleCatchAdvice<T> extends SimpleAdvice, CatchAdvice {

    /**
     * Return null to rethrow ex; a non-null value is returned instead.
     */
    Object catchHandle(T obj, String method, Throwable ex) throws Exception;
}
