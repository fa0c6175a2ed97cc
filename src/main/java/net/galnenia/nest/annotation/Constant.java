/*
 * Runtime annotation whose value comes from ConstantValueFactory through InjectAnnotation.
 */
package net.galnenia.nest.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.galnenia.nest.ConstantValueFactory;

/**
 * get constant value
 * 使用常量注入生效
 */
@Retention(RetentionPolicy.RUNTIME)
@InjectAnnotation(ConstantValueFactory.class)
public @interface Constant {
    /**
     * Required element with no default.
     */
    String value();
}
