package net.galnenia.commons.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a declared type (usually an interface or abstract class): the serialized form of its values
 * names their real class, so they can be read back. A class listed in map is written by its name
 * there; another class is written by its full class name under field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializedTypeInfo {

    /**
     * The key holding the class name; empty when every map entry names its own key.
     */
    String field();

    /**
     * Empty by default, in which case every value is written under field by its full class name,
     * so field must then be non-empty.
     */
    ClassNameMap[] map() default {};
}
