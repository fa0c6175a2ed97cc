package net.galnenia.commons.aop.cache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Turns an annotation of a method into the cache entry it stands for.
 */
public interface CacheAnnotationParser {

    /**
     * The cache entry of the annotation on the method, or null when the annotation is not one.
     */
    CacheInfo parse(Annotation annotation, Method method) throws Exception;
}
