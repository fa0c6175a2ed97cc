/*
 * Builds a PageClass from a class and initialises a PageMethod.
 */
package net.galnenia.arachne;

public interface ServiceParser {
	
	PageClass parse(Class clazz) throws Exception;
	
	void init(PageMethod pm) throws Exception;

}
