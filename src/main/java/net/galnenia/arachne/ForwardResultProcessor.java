/*
 * Marker subtype of PageResultProcessor that adds no methods of its own.
 */
package net.galnenia.arachne;

public interface ForwardResultProcessor<R> extends PageResultProcessor<R> {

}
