/*
 * Repeatable marker for methods or types that carries a @Response meta-annotation with source
 * HEADER and target PARAMETER; its placeholder strings name this annotation's value, header and
 * param attributes, which all default to empty.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Header 提取
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Response(
        source = ResponseSource.HEADER, sourceName = "${{header}}",
        target = ResponseTarget.PARAMETER, targetName = "${{param}}",
        name = "${{value}}")
@Repeatable(HeaderToParams.class)
public @interface HeaderToParam {
    String value() default "";

    String header() default "";

    String param() default "";
}
