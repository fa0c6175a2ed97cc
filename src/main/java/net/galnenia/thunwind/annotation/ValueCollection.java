package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于值集合存储 不支持改变类型
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.FIELD})
public @interface ValueCollection {
    /**
     * 集合的关联表
     */
    String table();

    /**
     * 集合的外键,将映射到主表的主键上
     */
    String joinColumn() default "";

    /**
     * 装载集合的字段
     */
    String valueColumn();
}
