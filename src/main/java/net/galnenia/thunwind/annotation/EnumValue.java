/*
 * Type or field annotation whose elements are all optional: type defaults to Integer.class and
 * values to an empty array.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface EnumValue {
    Class<?> type() default Integer.class;
    String[] values() default {};
    String value() default "";
}
