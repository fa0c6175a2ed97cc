package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * Matches what any of its queries matches, scored by the best one.
 */
public class DisMaxQuery implements Query {
    private final QueryList queries;

    public DisMaxQuery(Query... queries) {
        // The varargs array is handed to QueryList as it is.
        this.queries = new QueryList(queries);
    }

    public QueryList getQueries() {
        return queries;
    }
}
