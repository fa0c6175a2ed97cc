/*
 * Method or field annotation with one boolean, createUpdateTrigger, which is false unless set
 * explicitly.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface IndexTimestamp {
    boolean createUpdateTrigger() default false;
}
