/*
 * Type-level runtime annotation with stored and sortable both false unless set, plus an optional
 * deleteTable string.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体标记后, 可全文检索
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FullTextAll {
    boolean stored() default false;
    boolean sortable() default false;
    String deleteTable() default "";
}
