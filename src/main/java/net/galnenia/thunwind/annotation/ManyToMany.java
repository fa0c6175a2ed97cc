/*
 * For use on a method, field or annotation; table is required, while joinColumn and
 * reverseJoinColumn are optional strings.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface ManyToMany {
    String table();
    String joinColumn() default "";
    String reverseJoinColumn() default "";
}
