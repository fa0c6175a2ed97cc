/*
 * Runtime annotation for methods or fields that picks a scope from the cookie, cookie_in_session
 * and session constants, defaulting to cookie_in_session. It also has an optional name and an
 * encrypt flag that is off by default. Scope is a plain String, so other values are not rejected
 * here.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface Store {
	String COOKIE = "cookie";

	String COOKIE_IN_SESSION = "cookie_in_session";

	String SESSION = "session";

	String scope() default COOKIE_IN_SESSION;

	String name() default "";

	boolean encrypt() default false;
}
