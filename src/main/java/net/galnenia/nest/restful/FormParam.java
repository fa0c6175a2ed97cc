/*
 * DefaultCallParser.parseParameter turns this annotation into a FORM_PARAMETER Parameter named by
 * value.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface FormParam {
    String value() default "";
}
