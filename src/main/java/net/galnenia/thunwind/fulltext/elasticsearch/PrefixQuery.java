/*
 * Maps one field to a prefix string, so PrefixQuery("name", "jo") reads as {name=jo}.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class PrefixQuery extends FieldQuery {
	private String text;

	public PrefixQuery(String field, String text) {
		super(field);
		this.text = text;
	}

	@Override
	protected Object getValue() {
		return text;
	}

}
