/*
 * Element-free marker without @Target, so it fits any declaration.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface LoadByKey {
}
