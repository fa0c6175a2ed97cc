package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.commons.annotation.Interpolation;

/**
 * Meta-annotation that picks the response value to return; the default "" leaves sourceName empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Interpolation
@Response(sourceName = "${{value}}")
public @interface Return {
    String value() default "";
}
