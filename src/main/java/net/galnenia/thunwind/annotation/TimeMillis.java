/*
 * Runtime-visible field or method annotation that selects TimeMillisIdProducer as the id producer
 * through the IdProducerAnnotation meta-annotation, with a length defaulting to 16.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.TimeMillisIdProducer;

/**
 * 时间戳ID生成策略
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
@IdProducerAnnotation(producer = TimeMillisIdProducer.class)
public @interface TimeMillis {
    int length() default 16;
}
