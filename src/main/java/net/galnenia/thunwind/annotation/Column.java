package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a property to a table column; an empty value uses the upper-cased property name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Column {
    // The empty default selects the upper-cased property name, so userName maps to USERNAME.
    String value() default "";
}
