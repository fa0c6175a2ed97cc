package net.galnenia.commons.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that is always called and whose result is then stored under the key.
 * An empty key gives one fixed key for the method ("class.method"); otherwise key and
 * condition are expressions over the target and the arguments.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CachePut {

    /**
     * The name of the cache; empty means the default cache.
     */
    String name() default "";

    /**
     * Expression giving the key the result is stored under. Empty means the fixed "class.method"
     * key, shared by every call of the method.
     */
    String key() default "";

    /**
     * Only calls for which this expression is true use the cache; empty means all calls.
     */
    String condition() default "";
}
