/*
 * Produces one id of the requested type; IdUtils passes IdInfo's name and length.
 */
package net.galnenia.thunwind;

public interface IdProducer {
	<T> T product(String name,int k,Class<T> type) throws Exception;
	String getName();
	int getLength();
}
