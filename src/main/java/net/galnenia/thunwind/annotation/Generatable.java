/*
 * Optional name, length and producer on a method, field or annotation; producer is bounded to
 * IdProducer or its subtypes and defaults to IdProducer.class itself, while length defaults to -1.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.IdProducer;

/**
 * 标注主键生成方式
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface Generatable {
    String name() default "";
    int length() default -1;
    Class<? extends IdProducer> producer() default IdProducer.class;
}
