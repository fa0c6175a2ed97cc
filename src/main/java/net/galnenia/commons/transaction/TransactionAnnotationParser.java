package net.galnenia.commons.transaction;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Turns an annotation of a method into the transaction definition it stands for.
 */
public interface TransactionAnnotationParser {

    /**
     * The definition of the annotation on the method, or null when the annotation is not one.
     */
    TransactionDefine parse(Annotation annotation, Method method) throws Exception;
}
