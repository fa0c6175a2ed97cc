/*
 * Repeatable runtime annotation for methods or types, marked @Interpolation and meta-annotated
 * with @Response using target PARAMETER; its sourceName and targetName templates reference the
 * name and param members.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.commons.annotation.Interpolation;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Repeatable(ResponseBodyToParams.class)
@Interpolation
@Response(sourceName = "${{name}}", target = ResponseTarget.PARAMETER, targetName = "${{param}}")
public @interface ResponseBodyToParam {
    String name();
    String param() default "";
}
