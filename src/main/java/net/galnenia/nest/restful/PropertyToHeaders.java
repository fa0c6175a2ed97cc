/*
 * Container annotation that holds the repeated PropertyToHeader entries declared on one method.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 通过属性生成 header 参数
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertyToHeaders {
    PropertyToHeader[] value();
}
