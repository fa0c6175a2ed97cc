package net.galnenia.commons.aop.aspect;

/**
 * After advice that gets the target object and the method name; it runs after the call with its
 * (boxed) result; a non-null result replaces it.
 *
 * @param <T> the type of the target object
 */
public interface SimpleAfterAdvice<T> extends SimpleAdvice, AfterAdvice {

    /**
     * Return null to keep the method's result; a non-null value replaces it.
     */
    Object afterCall(T obj, String method, Object result) throws Exception;
}
