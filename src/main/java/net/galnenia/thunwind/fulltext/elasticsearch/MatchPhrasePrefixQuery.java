/*
 * Reuses the match-phrase value handling unchanged; only the class differs, and Query's type map
 * ties it to the match_phrase_prefix key.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class MatchPhrasePrefixQuery extends MatchPhraseQuery {

	public MatchPhrasePrefixQuery(String field, MatchPhraseText text) {
		super(field, text);
	}

	public MatchPhrasePrefixQuery(String field, String text) {
		super(field, text);
	}

}
