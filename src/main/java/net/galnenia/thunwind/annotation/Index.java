/*
 * Index on a method, field or type; because its container Indexes targets only types, repeats
 * compile only on types and must be read back with getAnnotationsByType.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Repeatable(Indexes.class)
public @interface Index {
    String name() default "";
    boolean unique() default false;
    String[] columns() default {};
}
