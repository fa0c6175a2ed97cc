/*
 * Type-level boolean flag retained at runtime; a bare @AutoGenerateTable reads as value true
 * through reflection.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface AutoGenerateTable {
    boolean value() default true;
}
