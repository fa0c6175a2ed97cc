/*
 * Three boolean switches on a method or field, retained at runtime; only tokenized defaults to
 * true, while stored and sortable default to false.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 启用时，保存值同步到全文检索
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface FullText {
    boolean stored() default false;
    boolean sortable() default false;
    boolean tokenized() default true;
}
