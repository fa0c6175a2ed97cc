/*
 * Container that holds repeated ResponseBodyToFormParam annotations; Java collects several uses on
 * one method or type into value.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ResponseBodyToFormParams {
    ResponseBodyToFormParam[] value();
}
