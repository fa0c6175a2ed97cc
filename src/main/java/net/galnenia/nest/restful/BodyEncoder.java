/*
 * Runtime annotation that names the RequestBodyEncoder class to use, placeable on a type, a method
 * or another annotation.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求编码器
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.TYPE})
public @interface BodyEncoder {
    Class<? extends RequestBodyEncoder> value();
}
