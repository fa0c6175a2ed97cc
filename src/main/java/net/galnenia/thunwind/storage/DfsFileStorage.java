package net.galnenia.thunwind.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Keeps the content of the column in FastDFS; the column holds the path of the stored file.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface DfsFileStorage {
    /**
     * Name of the FastDfsClient bean in SystemConfig; empty for the default one.
     */
    String value() default "";

    /**
     * Group to store in; empty to let the tracker choose.
     */
    String group() default "";

    /**
     * File extension without dot; may be empty.
     */
    String extName() default "";
}
