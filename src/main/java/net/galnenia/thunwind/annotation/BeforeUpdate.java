package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 被注解的方法将在更新实体到数据库以前被调用<br>
 * 作用在注解上时，所有被此注解标记的方法，均在"更新实体"执行以前调用<br>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface BeforeUpdate {
}
