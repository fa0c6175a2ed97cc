package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多对一关联，通过外键指向关联对象
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface ToOne {
    /**
     * 外键对应的实体类字段，不填写将使用关联对象的主键生成外键字段
     */
    String[] value() default {};
}
