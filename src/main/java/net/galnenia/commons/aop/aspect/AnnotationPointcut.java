package net.galnenia.commons.aop.aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Selects the methods that carry an annotation, or whose declaring class carries it.
 *
 * @param <T> the annotation type
 */
public class AnnotationPointcut<T extends Annotation> implements Pointcut<Advice> {

    private final Class<T> annotationType;

    public AnnotationPointcut(Class<T> annotationType) {
        this.annotationType = annotationType;
    }

    /**
     * A class is accepted when it, a superclass or one of their methods carries the annotation.
     */
    @Override
    public boolean accept(Class c, Advice advice) {
        // Walks up to, but not including, Object, so an annotation on an inherited method also
        // makes the subclass advised.
        for (Class k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            if (k.isAnnotationPresent(annotationType)) {
                return true;
            }
            for (Method method : k.getDeclaredMethods()) {
                if (method.isAnnotationPresent(annotationType)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean accept(Method method, Class c, Advice advice) {
        // Only the method's declaring class is checked here, not its superclasses as in the
        // class-level accept.
        return method.isAnnotationPresent(annotationType) || method.getDeclaringClass().isAnnotationPresent(annotationType);
    }
}
