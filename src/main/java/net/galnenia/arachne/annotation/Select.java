/*
 * Runtime annotation with no Target restriction, requiring a field array and offering optional
 * optimized, text and value settings.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Select {
	String[] field();

	boolean optimized() default true;

	String text() default "";

	String value() default "";
}
