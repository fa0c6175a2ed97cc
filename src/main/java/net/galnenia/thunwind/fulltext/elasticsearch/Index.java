/*
 * Pairs index settings with mappings, both as the body of index creation and as each value in a
 * get-mapping response. Either part may be null; the one-argument constructor leaves settings
 * null.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class Index {
	private Settings settings;
	private Mapping mappings;

	public Index() {
	}

	public Index(Settings settings, Mapping mappings) {
		super();
		this.settings = settings;
		this.mappings = mappings;
	}

	public Index(Mapping mappings) {
		super();
		this.mappings = mappings;
	}

	public Settings getSettings() {
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public Mapping getMappings() {
		return mappings;
	}

	public void setMappings(Mapping mappings) {
		this.mappings = mappings;
	}

}
