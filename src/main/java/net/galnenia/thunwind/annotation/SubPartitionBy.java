package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.meta.PartitionType;

/**
 * 使用此注解创建子分区
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubPartitionBy {
    /**
     * 分区类型
     */
    PartitionType type();

    /**
     * 子分区字段
     */
    String[] columns();

    /**
     * 子分区数量 仅用于HASH分区
     */
    int partitions() default -1;
}
