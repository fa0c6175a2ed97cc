/*
 * Repeatable description of one value to extract from a call: where it comes from, where it goes
 * and under what name. By default it reads the body into the return value.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口值提取
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Repeatable(Responses.class)
public @interface Response {
    ResponseSource source() default ResponseSource.BODY;

    String sourceName() default "";

    ResponseTarget target() default ResponseTarget.RETURN_VAL;

    String targetName() default "";

    String name() default "";
}
