/*
 * Type-level annotation with a required PartitionType and column list; partitions is an int
 * defaulting to -1.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.meta.PartitionType;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface PartitionBy {
    PartitionType type();
    String[] columns();
    int partitions() default -1;
}
