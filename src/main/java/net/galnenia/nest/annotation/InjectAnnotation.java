/*
 * Meta-annotation placed on other annotation types to name the ValueFactory class that produces
 * values for them, as Constant does.
 */
package net.galnenia.nest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.nest.ValueFactory;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectAnnotation {

    /**
     * the value factory to process this annotation
     * 注解类的值生成工厂
     */
    Class<? extends ValueFactory> value();
}
