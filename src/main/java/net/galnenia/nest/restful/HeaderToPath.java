/*
 * Repeatable marker for methods or types that carries a @Response meta-annotation with source
 * HEADER and target PATH; its placeholder strings name this annotation's value, header and path
 * attributes, which all default to empty.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *Header 提取
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Response(
        source = ResponseSource.HEADER, sourceName = "${{header}}",
        target = ResponseTarget.PATH, targetName = "${{path}}",
        name = "${{value}}")
@Repeatable(HeaderToPaths.class)
public @interface HeaderToPath {
    String value() default "";

    String header() default "";

    String path() default "";
}
