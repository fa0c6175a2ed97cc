/*
 * Container annotation that the compiler fills when several Forward annotations sit on the same
 * type or method.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Forwards {
	Forward[] value();
}
