/*
 * Runtime annotation for types naming a PageComponent subclass; when the value is omitted it
 * defaults to PageComponent itself.
 */
package net.galnenia.arachne.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.galnenia.arachne.components.PageComponent;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Component {
	Class<? extends PageComponent> value() default PageComponent.class;
}
