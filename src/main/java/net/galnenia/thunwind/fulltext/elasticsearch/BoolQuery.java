/*
 * Holds the three clause groups of a boolean query plus a minimum-should-match string. Each group
 * is one Query, and the varargs setters wrap several queries into a QueryList so that one group
 * can carry many clauses.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public class BoolQuery implements Query {
	private Query must;
	private Query should;
	private Query must_not;

	private String minimum_should_match;

	public Query getMust() {
		return must;
	}

	public void setMust(Query must) {
		this.must = must;
	}

	/**
	 * Replaces any earlier must value rather than appending to it; with no arguments the group
	 * becomes an empty QueryList, not null.
	 */
	public void setMust(Query... must) {
		this.must = new QueryList(must);
	}

	public Query getShould() {
		return should;
	}

	public void setShould(Query should) {
		this.should = should;
	}

	public void setShould(Query... should) {
		this.should = new QueryList(should);
	}

	public Query getMust_not() {
		return must_not;
	}

	public void setMust_not(Query must_not) {
		this.must_not = must_not;
	}

	public void setMust_not(Query... must_not) {
		this.must_not = new QueryList(must_not);
	}

	public String getMinimum_should_match() {
		return minimum_should_match;
	}

	public void setMinimum_should_match(String minimum_should_match) {
		this.minimum_should_match = minimum_should_match;
	}

}
