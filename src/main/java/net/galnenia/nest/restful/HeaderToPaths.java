/*
 * Container annotation that holds the repeated HeaderToPath entries on one method or type, as
 * their @Repeatable declaration requires.
 */
package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Header 提取
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface HeaderToPaths {
    HeaderToPath[] value();
}
