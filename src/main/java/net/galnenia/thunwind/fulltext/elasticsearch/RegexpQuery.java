/*
 * Maps one field to a regular-expression string, which getValue returns unchanged.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class RegexpQuery extends FieldQuery {
	private String text;

	public RegexpQuery(String field, String text) {
		super(field);
		this.text = text;
	}

	@Override
	protected Object getValue() {
		return text;
	}
}
