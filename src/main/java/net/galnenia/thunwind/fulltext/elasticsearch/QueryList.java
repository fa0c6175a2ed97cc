/*
 * An ordered list of queries that is itself a Query, which lets a single clause slot in BoolQuery
 * hold several queries.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.ArrayList;
import java.util.Arrays;

public class QueryList extends ArrayList<Query> implements Query {
	private static final long serialVersionUID = 1344864171743828623L;

	public QueryList() {
		super();
	}

	public QueryList(Query... queryList) {
		this.addAll(Arrays.asList(queryList));
	}

}
