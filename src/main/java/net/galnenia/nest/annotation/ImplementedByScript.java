/*
 * Runtime annotation for types and methods that names a script path. The script factory type is
 * optional and defaults to empty.
 */
package net.galnenia.nest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ImplementedByScript {

    /**
     * script factory type
     */
    String type() default "";

    /**
     * script path
     * 脚本路径
     */
    String path();
}
