/*
 * Boolean flag on a method, field or annotation, kept at runtime; a bare @Lazy reads as true and
 * @Lazy(false) as false.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 有些列可能占用空间较大，而其不总需要读取 默认true<br>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface Lazy {
    boolean value() default true;
}
