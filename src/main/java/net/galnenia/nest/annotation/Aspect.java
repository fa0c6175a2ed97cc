package net.galnenia.nest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.commons.aop.aspect.Advice;
import net.galnenia.nest.aop.AspectMode;

/**
 * Provide aspect for bean.
 * 为类提供切面.
 * <p>
 * @see Advice
 * @see AspectMode
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Aspect {
    /**
     * advice class
     * 面向切面的实现类
     * @see Advice
     */
    Class<? extends Advice> adviceClass();

    /**
     * aspect mode
     * 切面模式
     * @see AspectMode
     */
    AspectMode mode() default AspectMode.INHERIT;
}
