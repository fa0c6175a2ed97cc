package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a property of a returned bean: after the call, its value is copied to the property of
 * the service object named by value (the property name when empty).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ToProperty {
    // The service property name. Empty means the annotated property's own name.
    String value() default "";
}
