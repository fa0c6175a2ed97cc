/*
 * Carries one CascadeType on a method, field or annotation at runtime; a bare @Cascade yields
 * CascadeType.cascade, and any other constant must be named explicitly.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.meta.CascadeType;

/**
 * 指定关联属性的级联方式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface Cascade {
    CascadeType value() default CascadeType.cascade;
}
