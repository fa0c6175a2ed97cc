/*
 * Method or field annotation holding globalIndex, false by default, and an int count that defaults
 * to 0.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface FullTextPartition {
    boolean globalIndex() default false;
    int count() default 0;
}
