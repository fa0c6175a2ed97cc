/*
 * Runtime-retained annotation for methods and types that holds a required array of strings,
 * readable through reflection.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Accept {
	String[] value();
}
