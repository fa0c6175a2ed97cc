package net.galnenia.commons.aop.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.commons.aop.aspect.AspectMode;

/**
 * Declares a class as an aspect: a Pointcut, an Advice or a class of static advice methods,
 * whose methods the container applies to the beans its pointcut selects.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aspect {

    /**
     * How the aspect is applied to the selected beans.
     */
    AspectMode mode() default AspectMode.INHERIT;
}
