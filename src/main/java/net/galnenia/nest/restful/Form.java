/*
 * Marker carrying @BodyEncoder(HttpFormBodyEncoder.class), allowed on methods and as a
 * meta-annotation on other annotations.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@BodyEncoder(HttpFormBodyEncoder.class)
public @interface Form {
}
