/*
 * Chainable holder for one portlet column: an optional width and an ordered list of modules.
 */
package net.galnenia.arachne.components;

import java.util.ArrayList;
import java.util.List;

public class PortletColumn {

	private Float width;
	private List<PortletModule> modules = new ArrayList<PortletModule>();

	public Float getWidth() {
		return width;
	}

	public PortletColumn setWidth(Float width) {
		this.width = width;
		return this;
	}

	public List<PortletModule> getModules() {
		return modules;
	}

	/**
	 * Returns this, so modules can be added in a chain.
	 */
	public PortletColumn addModule(PortletModule module) {
		modules.add(module);
		return this;
	}

}
