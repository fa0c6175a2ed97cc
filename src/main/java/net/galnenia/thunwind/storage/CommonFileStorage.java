package net.galnenia.thunwind.storage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Keeps the column in a CommonFileService: the file "path/key" of each entity, where the key
 * parts are joined by "_".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface CommonFileStorage {
    /**
     * Name of the CommonFileService bean in SystemConfig; empty for the default one.
     */
    String value() default "";

    /**
     * Directory of the files; empty for "/table/column".
     */
    String path() default "";
}
