package net.galnenia.nest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * make class can be injected
 * 使用这个注解可以使其他类注入该类时保证为单实例/正常创建多实例
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Injectable {

    /**
     * whether injected class must be singleton.
     */
    boolean singleton() default false;
}
