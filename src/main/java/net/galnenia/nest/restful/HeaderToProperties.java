/*
 * Container for repeated HeaderToProperty entries; unlike the param and path containers, it
 * targets methods only.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Header 提取
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HeaderToProperties {
    HeaderToProperty[] value();
}
