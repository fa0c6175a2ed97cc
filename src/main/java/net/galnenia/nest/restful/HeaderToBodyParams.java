/*
 * Container Java uses to store repeated HeaderToBodyParam annotations on one method or type.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface HeaderToBodyParams {
    HeaderToBodyParam[] value();
}
