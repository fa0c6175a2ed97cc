/*
 * Same shape as OQL: method-only, retained at runtime, with one required string value.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被注解的方法将根据注解的OQL更新语句更新数据库
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OQLUpdate {
    String value();
}
