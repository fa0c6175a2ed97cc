package net.galnenia.commons.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an advice method that runs when the call throws of the methods it selects. Its parameters are bound
 * by the parameter annotations of this package, or by their type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Catch {

    /**
     * Regular expression the whole name of an advised method must match; empty selects every
     * method.
     */
    String methodPattern() default "";

    /**
     * Names of methods never advised.
     */
    String[] excludeMethods() default {};

    /**
     * Whether methods inherited from the superclasses of the declaring class are advised.
     */
    boolean adviceSuper() default true;

    /**
     * Whether the advice also applies to subclasses of the declaring class.
     */
    boolean adviceSub() default true;
}
