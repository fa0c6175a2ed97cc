/*
 * Holds a MatchText or a plain string for one field. getValue returns the MatchText when one was
 * given and the string otherwise, so the string constructor yields {field=text}.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class MatchQuery extends FieldQuery {
	private MatchText text;

	private String stringText;

	public MatchQuery(String field, MatchText text) {
		super(field);
		this.text = text;
	}

	public MatchQuery(String field, String text) {
		super(field);
		stringText = text;
	}

	@Override
	protected Object getValue() {
		if (text == null) return stringText;
		return text;
	}

}
