/*
 * Repeatable shortcut whose meta-annotation @Response maps a HEADER source onto a HEADER target,
 * using placeholders that match requestHeader, responseHeader and value; unlike HeaderToBodyParam
 * and HeaderToFormParam, it also carries @Interpolation.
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
@Repeatable(HeaderToHeaders.class)
@Interpolation
@Response(source = ResponseSource.HEADER, sourceName = "${{requestHeader}}", target = ResponseTarget.HEADER, targetName = "${{responseHeader}}", name = "${{value}}")
public @interface HeaderToHeader {
    /**
     * 当requestHeader和responseHeader都为空时，name即作为requestHeader也作为responseHeader
     */
    String value() default "";

    String requestHeader() default "";

    String responseHeader() default "";

}
