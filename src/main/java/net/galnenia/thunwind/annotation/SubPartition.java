package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用此注解创建次级分区
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubPartition {
    /**
     * 子分区名称
     */
    String name() default "";

    /**
     * 子分区最大值 仅用于范围分区
     */
    String[] lessThan() default {};

    /**
     * 子分区值 仅用于列表分区
     */
    String[] values() default {};
}
