/*
 * Method or field annotation where column is required and joinColumn and type are optional; type
 * is a raw Class defaulting to Object.class.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface EntityList {
    String column();
    String joinColumn() default "";
    Class type() default Object.class;
}
