package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用来计算某个字段的签名
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD,ElementType.FIELD,ElementType.ANNOTATION_TYPE})
public @interface Sign {
    /**
     * 参与签名计算的字段，按照在这个数组里的顺序排列
     */
    String[] fields();

    /**
     * 需要计算签名的值所处的字段
     */
    String textField() default "";

    /**
     * 签名名称 默认情况下如果注解在字段上则为字段名称，否则为属性名称
     */
    String name() default "";
    /**
     * 是否自动验证加载出来的PO是否合法
     */
    boolean autoVerify() default false;
}
