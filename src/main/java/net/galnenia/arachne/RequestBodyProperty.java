/*
 * Pairs a request body name with its PropertyInfo; after the one-argument constructor that info
 * stays null until the package-private setter fills it in.
 */
package net.galnenia.arachne;

import net.galnenia.commons.util.PropertyInfo;

public class RequestBodyProperty {
	private String name;
	private PropertyInfo property;
	
	public RequestBodyProperty(String name, PropertyInfo property) {
		this.name = name;
		this.property = property;
	}
	
	public RequestBodyProperty(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public PropertyInfo getProperty() {
		return property;
	}

	void setProperty(PropertyInfo property) {
		this.property = property;
	}
}
