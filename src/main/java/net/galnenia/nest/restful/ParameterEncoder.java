/*
 * Names the RequestParameterEncoder class to use; it can sit on parameters, methods, types or
 * other annotations, and JsonParameterEncoder is one such class.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 参数编码器
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.PARAMETER, ElementType.METHOD, ElementType.TYPE})
public @interface ParameterEncoder {
    Class<? extends RequestParameterEncoder> value();
}
