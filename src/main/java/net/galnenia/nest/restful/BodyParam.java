/*
 * Runtime annotation for methods and fields that marks a body parameter, with an optional name
 * that defaults to empty.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface BodyParam {
    String value() default "";
}
