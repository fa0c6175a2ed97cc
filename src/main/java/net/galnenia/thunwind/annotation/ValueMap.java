package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于map存储 不支持改变类型
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.FIELD})
public @interface ValueMap {
    /**
     * map的关联表
     */
    String table();

    /**
     * map的外键,将映射到主表的主键上
     */
    String joinColumn() default "";

    /**
     * map的key
     */
    String keyColumn();

    /**
     * map的value
     */
    String valueColumn();
    
    /**
     * 对于修改的记录是否在修改之前执行一个清空操作，只对修改有效
     */
    boolean clearForUpdate() default true;
}
