package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.SnowflakeProducer;

/**
 * id生成策略
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
@IdProducerAnnotation(producer = SnowflakeProducer.class)
public @interface Snowflake {
}
