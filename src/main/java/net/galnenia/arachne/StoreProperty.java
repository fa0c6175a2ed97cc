/*
 * Describes where a property is stored: its PropertyInfo, a scope, an optional storage name and an
 * encrypt flag. An empty name is normalized to null, so callers need only test for null.
 */
package net.galnenia.arachne;

import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;

public class StoreProperty {
	
	private PropertyInfo property;
	private String scope;
	private String name;
	private boolean encrypt;
	
	public StoreProperty(PropertyInfo property, String scope, String name, boolean encrypt) {
		// Turns "" (and whatever else StringUtils.isEmpty accepts) into null.
		if (StringUtils.isEmpty(name)) {
			name = null;
		}
		
		this.property = property;
		this.scope = scope;
		this.name = name;
		this.encrypt = encrypt;
	}
	
	/**
	 * Leaves property null; it can be attached later through the package-private setProperty.
	 */
	public StoreProperty(String scope, String name, boolean encrypt) {
		this(null, scope, name, encrypt);
	}
	
	void setProperty(PropertyInfo property) {
		this.property = property;
	}
	
	public PropertyInfo getProperty() {
		return property;
	}

	public String getScope() {
		return scope;
	}

	public String getName() {
		return name;
	}

	public boolean isEncrypt() {
		return encrypt;
	}
}
