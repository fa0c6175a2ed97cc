package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A request header. On a type or method it is a fixed header (name and value); on a parameter or
 * property it sends that value under the name, and an empty name with a Map value sends each entry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
@Repeatable(Headers.class)
public @interface Header {
    // Empty by default. On a parameter or property, an empty name with a Map value sends each
    // entry.
    String name() default "";

    // Used only on a type or method. On a parameter or property, the value comes from the
    // argument.
    String value() default "";
}
