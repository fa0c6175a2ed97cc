/*
 * Runtime annotation for methods or types holding a required content-type string, with JSON and
 * XML media-type constants ready for use as that value.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface ContentType {
	String JSON = "application/json";
	String XML = "application/xml";
	String value();
}
