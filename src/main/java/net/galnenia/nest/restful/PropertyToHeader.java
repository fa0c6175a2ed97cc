/*
 * Repeatable method annotation naming an object property that yields a header parameter; name is
 * optional and defaults to empty.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 通过一个属性生成 Header 参数
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(PropertyToHeaders.class)
public @interface PropertyToHeader {
    String property();

    String name() default "";
}
