/*
 * Runtime-visible class annotation that groups an array of SubPartition entries into one
 * subpartition template.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 子分区模板
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubPartitionTemplate {
    SubPartition[] value();
}
