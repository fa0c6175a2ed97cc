/*
 * Maps one field to a wildcard pattern string, which getValue returns unchanged.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class WildcardQuery extends FieldQuery {
	private String text;

	public WildcardQuery(String field, String text) {
		super(field);
		this.text = text;
	}

	@Override
	protected Object getValue() {
		return text;
	}

}
