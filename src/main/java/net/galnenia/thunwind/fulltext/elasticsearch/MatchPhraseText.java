/*
 * Structured match-phrase value: the phrase text plus an optional slop, which stays null when not
 * set, so no slop value is carried.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class MatchPhraseText {
	private String query;
	private Integer slop;

	public MatchPhraseText() {
	}

	public MatchPhraseText(String query) {
		super();
		this.query = query;
	}

	public MatchPhraseText(String query, Integer slop) {
		super();
		this.query = query;
		this.slop = slop;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Integer getSlop() {
		return slop;
	}

	public void setSlop(Integer slop) {
		this.slop = slop;
	}

}
