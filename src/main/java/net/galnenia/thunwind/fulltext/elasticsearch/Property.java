/*
 * Describes one mapped property: its data type, indexing and analysis options, nested child
 * properties and named sub-fields. Most setters return the same Property so that settings can be
 * chained, for example new Property(DataType.TEXT).setAnalyzer(a).addField("raw", new
 * Field(DataType.KEYWORD)). Object-typed options stay null until set, so an unset option can be
 * told apart from false or zero.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.LinkedHashMap;
import java.util.Map;

public class Property {
	private DataType type;
	private IndexType index;
	/**
	 * This is a primitive, so it always holds true or false (false until set) and cannot be left
	 * unset the way the Boolean options can.
	 */
	private boolean store;
	private String analyzer;
	private String search_analyzer;
	private LinkedHashMap<String, Property> properties;
	private Integer position_increment_gap;
	private Map<String, Field> fields;
	private Boolean include_in_all;
	private String copy_to;
	private Boolean ignore_malformed;
	private Boolean norms;

	public Property() {
	}

	public Property(DataType type) {
		this.type = type;
	}

	public DataType getType() {
		return type;
	}

	public Property setType(DataType type) {
		this.type = type;

		return this;
	}

	public IndexType getIndex() {
		return index;
	}

	public Property setIndex(IndexType index) {
		this.index = index;

		return this;
	}

	public boolean isStore() {
		return store;
	}

	public Property setStore(boolean store) {
		this.store = store;

		return this;
	}

	public String getAnalyzer() {
		return analyzer;
	}

	public Property setAnalyzer(String analyzer) {
		this.analyzer = analyzer;

		return this;
	}

	public String getSearch_analyzer() {
		return search_analyzer;
	}

	public Property setSearch_analyzer(String search_analyzer) {
		this.search_analyzer = search_analyzer;

		return this;
	}

	public Integer getPosition_increment_gap() {
		return position_increment_gap;
	}

	public Property setPosition_increment_gap(Integer position_increment_gap) {
		this.position_increment_gap = position_increment_gap;

		return this;
	}

	public LinkedHashMap<String, Property> getProperties() {
		return properties;
	}

	/**
	 * Unlike most setters, this returns void, so it ends a chain; the given map replaces any
	 * children added before.
	 */
	public void setProperties(LinkedHashMap<String, Property> properties) {
		this.properties = properties;
	}

	/**
	 * Creates the child map on first use. A LinkedHashMap keeps children in insertion order, and
	 * reusing a name replaces the earlier child.
	 */
	public Property addProperty(String name, Property property) {
		if (properties == null) {
			properties = new LinkedHashMap<String, Property>();
		}
		properties.put(name, property);

		return this;
	}

	public Map<String, Field> getFields() {
		return fields;
	}

	public void setFields(Map<String, Field> fields) {
		this.fields = fields;
	}

	/**
	 * Follows the same lazy creation and replace-on-duplicate rule as addProperty, for sub-fields
	 * keyed by name.
	 */
	public Property addField(String name, Field field) {
		if (fields == null) {
			fields = new LinkedHashMap<String, Field>();
		}
		fields.put(name, field);

		return this;
	}

	public Boolean getInclude_in_all() {
		return include_in_all;
	}

	public Property setInclude_in_all(Boolean include_in_all) {
		this.include_in_all = include_in_all;

		return this;
	}

	public String getCopy_to() {
		return copy_to;
	}

	public Property setCopy_to(String copy_to) {
		this.copy_to = copy_to;

		return this;
	}

	public Boolean getIgnore_malformed() {
		return ignore_malformed;
	}

	public Property setIgnore_malformed(Boolean ignore_malformed) {
		this.ignore_malformed = ignore_malformed;

		return this;
	}

	public Boolean getNorms() {
		return norms;
	}

	public Property setNorms(Boolean norms) {
		this.norms = norms;

		return this;
	}

}
