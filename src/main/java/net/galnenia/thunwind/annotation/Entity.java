/*
 * Type-level runtime annotation; keys has no default, so every use must list them, e.g.
 * @Entity(keys = {"id"}), while table and auto may be omitted.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体类标注
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Entity {
    String table() default "";
    boolean auto() default true;
    String[] keys();
}
