/*
 * Repeatable runtime annotation for methods only, marked @Interpolation and meta-annotated with
 * @Response using target PROPERTY; its sourceName and targetName templates reference the name and
 * property members.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.commons.annotation.Interpolation;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(ResponseBodyToProperties.class)
@Interpolation
@Response(sourceName = "${{name}}", target = ResponseTarget.PROPERTY, targetName = "${{property}}")
public @interface ResponseBodyToProperty {
    String name();
    String property() default "";
}
