/*
 * Method-only annotation whose string array value is required; a single name can be written
 * without braces, as in @GetByField("name").
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在方法上，按value中的字段用参数拼接查询
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface GetByField {
    String[] value();
}
