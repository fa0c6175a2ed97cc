/*
 * Repeatable method-only marker that carries a @Response meta-annotation with source HEADER and
 * target PROPERTY; its placeholder strings name this annotation's value, header and property
 * attributes, which all default to empty.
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
@Target(ElementType.METHOD)
@Response(
        source = ResponseSource.HEADER, sourceName = "${{header}}",
        target = ResponseTarget.PROPERTY, targetName = "${{property}}",
        name = "${{value}}")
@Repeatable(HeaderToProperties.class)
public @interface HeaderToProperty {
    String value() default "";

    String header() default "";

    String property() default "";
}
