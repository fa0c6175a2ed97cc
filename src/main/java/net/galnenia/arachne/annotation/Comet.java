/*
 * Runtime-retained marker annotation with no members, applicable only to methods and detectable
 * through reflection.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Comet {

}
