/*
 * Runtime annotation for methods, fields or annotations; serializeType accepts any class and
 * defaults to byte[].class.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface Json {
    Class<?> serializeType() default byte[].class;
}
