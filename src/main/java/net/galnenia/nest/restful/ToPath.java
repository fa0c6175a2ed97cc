package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a property of a returned bean: after the call, its value is set as the path value named
 * by value (the property name when empty) for the later calls of the same service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ToPath {
    // The path value name. Empty means the annotated property's own name.
    String value() default "";
}
