/*
 * Takes a PageClass with its source class and parser and returns a PageClass.
 */
package net.galnenia.arachne;

public interface ServiceEnhancer {
	
	PageClass enhance(PageClass pclass, Class clazz, ServiceParser parser) throws Exception;

}
