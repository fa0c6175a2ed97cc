/*
 * Repeatable runtime annotation naming a ResponseBodyParser type, with optional header and value
 * strings; repeats on one element are gathered into BodyParsers.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 解析器
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.TYPE})
@Repeatable(BodyParsers.class)
public @interface BodyParser {
    String header() default "";
    String value() default "";
    Class<? extends ResponseBodyParser> type();
}
