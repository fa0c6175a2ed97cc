/*
 * Describes a sub-field of a mapped property by data type and an optional analyzer name. The
 * constructors set nothing, only the type, or both, and Property.addField stores instances under a
 * sub-field name.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class Field {
	private DataType type;
	private String analyzer;

	public Field() {
		super();
	}

	public Field(DataType type) {
		super();
		this.type = type;
	}

	public Field(DataType type, String analyzer) {
		super();
		this.type = type;
		this.analyzer = analyzer;
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public String getAnalyzer() {
		return analyzer;
	}

	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}

}
