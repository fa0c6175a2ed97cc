/*
 * Runtime boolean flag for methods, fields and types, shaped like AutoAdd; omitting the argument
 * gives value true.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
public @interface AutoSave {
    boolean value() default true;
}
