/*
 * Type-level holder for several Partition entries; Partition is not declared Repeatable, so the
 * entries are listed here explicitly.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Partitions {
    Partition[] value();
}
