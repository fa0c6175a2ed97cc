/*
 * Runtime annotation describing one HTTP call: a required path and HTTP method, plus connect and
 * read timeouts that default to 0.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 调用定义
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface Call {
    String path();

    HttpMethod method();

    int connectTimeout() default 0;

    int readTimeout() default 0;
}
