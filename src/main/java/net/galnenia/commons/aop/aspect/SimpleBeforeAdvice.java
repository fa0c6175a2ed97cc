package net.galnenia.commons.aop.aspect;

/**
 * Before advice that gets the target object and the method name; it runs before the call; a non-
 * null result is returned instead of calling the method.
 *
 * @param <T> the type of the target object
 */
public interface SimpleBeforeAdvice<T> extends SimpleAdvice, BeforeAdvice {

    /**
     * Return null to go on with the call; any other value skips it.
     */
    Object beforeCall(T obj, String method) throws Exception;
}
