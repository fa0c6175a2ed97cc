/*
 * Holds either a structured phrase with slop or a plain string for one field; getValue prefers the
 * structured form and falls back to the string.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class MatchPhraseQuery extends FieldQuery {
	private MatchPhraseText text;

	private String stringText;

	public MatchPhraseQuery(String field, MatchPhraseText text) {
		super(field);
		this.text = text;
	}

	public MatchPhraseQuery(String field, String text) {
		super(field);
		this.stringText = text;
	}

	@Override
	protected Object getValue() {
		if (text == null) return stringText;
		return text;
	}

}
