package net.galnenia.thunwind.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 设置序列化的实际类型
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializeType {
    /**
     * 实际类型
     */
    Class<?> value();
}
