/*
 * Saves named values and loads them back as a requested type.
 */
package net.galnenia.arachne;

public interface PropertyStorer {

	void save(String name, Object value) throws Exception;
	
	<T> T load(String name,Class<T> type) throws Exception;
	
}
