package net.galnenia.nest.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stream body parsing; ANNOTATION_TYPE lets other annotations carry this as a meta-annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@BodyParser(type = StreamBodyParser.class)
public @interface ResponseStream {
}
