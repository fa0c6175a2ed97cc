/*
 * Marks a field, method or parameter to receive the client host; RemoteHostFactory supplies the
 * value at runtime.
 */
package net.galnenia.nest.integration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.nest.annotation.InjectAnnotation;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@InjectAnnotation(RemoteHostFactory.class)
public @interface RemoteHost {
}
