/*
 * Record crud whose records each expose a key of a declared type.
 */
package net.galnenia.crud;

public interface KeyBaseCrud<E,K> extends RecordCrud<E> {

	public Class<K> getKeyType();
	
	public K getKey(E record)throws Exception;
	
}
