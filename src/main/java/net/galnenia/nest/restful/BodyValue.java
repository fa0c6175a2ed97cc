/*
 * Repeatable runtime annotation with optional value and name strings, usable on types, methods and
 * annotations; repeats are gathered into BodyValues.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Repeatable(BodyValues.class)
public @interface BodyValue {
    String value() default "";
    String name() default "";
}
