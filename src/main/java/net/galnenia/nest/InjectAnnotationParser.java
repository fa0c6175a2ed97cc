/*
 * Turns an annotation of type A into the ValueFactory that supplies its value.
 */
package net.galnenia.nest;

import java.lang.annotation.Annotation;

public interface InjectAnnotationParser<A extends Annotation> {

	public ValueFactory parse(A annotation) ;
}
