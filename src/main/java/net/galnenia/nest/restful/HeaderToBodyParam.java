/*
 * Repeatable shortcut whose meta-annotation @Response maps a HEADER source onto a BODY_PARAMETER
 * target, using placeholders that match this annotation's header, param and value attributes.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Repeatable(HeaderToBodyParams.class)
@Response(source = ResponseSource.HEADER, sourceName = "${{header}}", target = ResponseTarget.BODY_PARAMETER, targetName = "${{param}}", name = "${{value}}")
public @interface HeaderToBodyParam {

    /**
     * 当header和param都为空时，name即作为header也作为param
     */
    String value() default "";

    String header() default "";

    String param() default "";

}
