/*
 * Runtime annotation restricted to methods, holding one required string value for reflective
 * lookup.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ForwardTarget {
	String value();
}
