package net.galnenia.commons.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One entry of {@link SerializedTypeInfo}: the class type is written as name under the key field.
 * The name "${this}" writes the object itself under field, e.g. {"term": {...}}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ClassNameMap {

    // Must be unique per key within one SerializedTypeInfo, or the class read back is ambiguous.
    String name();

    /**
     * The key; empty means the field of the enclosing SerializedTypeInfo.
     */
    String field() default "";

    Class<?> type();
}
