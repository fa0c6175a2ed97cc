/*
 * Method or field annotation that is itself annotated with IdProducerAnnotation pointing at
 * IdentityProducer; its own length is an int defaulting to -1.
 */
package net.galnenia.thunwind.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.thunwind.IdentityProducer;

@Retention(RetentionPolicy.RUNTIME)
@IdProducerAnnotation(producer = IdentityProducer.class)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Identity {
    int length() default -1;
}
