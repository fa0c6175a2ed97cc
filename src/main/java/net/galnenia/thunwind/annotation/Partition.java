/*
 * Type-level runtime annotation; name, lessThan, values and the nested SubPartition entries are
 * all optional and default to empty.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Partition {
    String name() default "";
    String[] lessThan() default {};
    String[] values() default {};
    SubPartition[] subPartitions() default {};
}
