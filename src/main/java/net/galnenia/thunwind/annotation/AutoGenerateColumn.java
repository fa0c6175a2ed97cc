/*
 * Boolean flag kept at runtime for methods, fields and other annotations; a bare
 * @AutoGenerateColumn reads as true, @AutoGenerateColumn(false) as false.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface AutoGenerateColumn {
    boolean value() default true;
}
