/*
 * Lacks @Target, so it fits any declaration; start defaults to 0.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ForOrdinal {
    int start() default 0;
}
