/*
 * Returns a forward string for a given type, form class and object.
 */
package net.galnenia.arachne;

public interface ForwardProvider {
	public String getForward(String type,Class<?> formClass, Object obj) throws Exception;
}
