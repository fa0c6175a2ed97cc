/*
 * Repeatable runtime annotation for types and methods pairing a required page string with an
 * optional name that defaults to empty; repeated uses are gathered into Forwards.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Repeatable(Forwards.class)
public @interface Forward {
	String name() default "";
	String page();
}
