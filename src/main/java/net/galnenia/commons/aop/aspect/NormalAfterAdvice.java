package net.galnenia.commons.aop.aspect;

/**
 * After advice that gets the target object, the method name and the arguments; it runs after the
 * call with its (boxed) result; a non-null result replaces it.
 *
 * @param <T> the type of the target object
 */
public interface NormalAfterAdvice<T> extends NormalAdvice, AfterAdvice {

    /**
     * Return null to keep the method's result, or Advice.EMPTY for its default value.
     */
    Object afterCall(T obj, String method, Object[] args, Object result) throws Exception;
}
