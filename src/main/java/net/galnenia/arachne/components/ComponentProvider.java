/*
 * Resolves the page component class to use for a given model class.
 */
package net.galnenia.arachne.components;

public interface ComponentProvider {

	public Class<? extends PageComponent> getComponent(Class<?> modelType);
	
}
