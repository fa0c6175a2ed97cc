package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * Runs its query as a filter and gives every match the same score.
 */
public class ConstantScore implements Query {
    /**
     * Its score does not depend on how well the filter matches.
     */
    private final Query filter;

    public ConstantScore(Query filter) {
        this.filter = filter;
    }

    public Query getFilter() {
        return filter;
    }
}
