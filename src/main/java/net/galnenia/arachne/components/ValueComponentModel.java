package net.galnenia.arachne.components;

/**
 * Model that exposes one value object to a component.
 */
public interface ValueComponentModel {
	public Object getValue();

}
