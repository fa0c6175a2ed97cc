/*
 * Chainable data holder for one portlet module's identity, content source, height and user
 * options; every setter returns this.
 */
package net.galnenia.arachne.components;

public class PortletModule {

	private String id;
	private String title;

	private String url;
	private String html;

	/**
	 * Null until set.
	 */
	private Float height;

	/**
	 * Both default to false.
	 */
	private boolean removable, configurable;

	public PortletModule() {
		super();
	}

	/**
	 * Takes title first and then id, unlike the three-argument constructor, which takes id first.
	 */
	public PortletModule(String title, String id) {
		super();
		this.title = title;
		this.id = id;
	}

	/**
	 * Leaves html, height and both flags at their defaults.
	 */
	public PortletModule(String id, String title, String url) {
		super();
		this.id = id;
		this.title = title;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public PortletModule setId(String id) {
		this.id = id;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public PortletModule setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public PortletModule setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getHtml() {
		return html;
	}

	public PortletModule setHtml(String html) {
		this.html = html;
		return this;
	}

	public Float getHeight() {
		return height;
	}

	public PortletModule setHeight(Float height) {
		this.height = height;
		return this;
	}

	public boolean getRemovable() {
		return removable;
	}

	public PortletModule setRemovable(boolean removable) {
		this.removable = removable;
		return this;
	}

	public boolean getConfigurable() {
		return configurable;
	}

	public PortletModule setConfigurable(boolean configurable) {
		this.configurable = configurable;
		return this;
	}

}
