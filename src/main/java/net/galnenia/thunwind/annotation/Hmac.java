/*
 * Runtime annotation for methods, fields or annotations; fields must be given, while textField,
 * name and autoVerify (false by default) are optional.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据签名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface Hmac {
    String[] fields();
    String textField() default "";
    String name() default "";
    boolean autoVerify() default false;
}
