/*
 * Repeatable method annotation naming an object property that yields a request parameter; name is
 * optional and defaults to empty.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 通过一个属性生成参数
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(PropertyToParams.class)
public @interface PropertyToParam {
    String property();

    String name() default "";
}
