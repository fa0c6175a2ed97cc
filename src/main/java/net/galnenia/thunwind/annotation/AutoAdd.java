/*
 * Runtime-readable boolean flag for methods, fields and types; writing @AutoAdd alone sets value
 * to true.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
public @interface AutoAdd {
    boolean value() default true;
}
