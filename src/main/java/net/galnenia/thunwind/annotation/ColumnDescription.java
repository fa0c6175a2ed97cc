/*
 * Three optional column attributes on methods, fields or annotations: type and defaultValue as
 * strings, and nullable as a boolean defaulting to true.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface ColumnDescription {
    String type() default "";
    boolean nullable() default true;
    String defaultValue() default "";
}
