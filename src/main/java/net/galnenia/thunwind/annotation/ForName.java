/*
 * Has no @Target, so the compiler allows it on any declaration.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ForName {
}
