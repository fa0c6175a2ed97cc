/*
 * Container for repeated ResponseBodyToProperty annotations, limited to methods to match the
 * target of the annotation it holds.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResponseBodyToProperties {
    ResponseBodyToProperty[] value();
}
