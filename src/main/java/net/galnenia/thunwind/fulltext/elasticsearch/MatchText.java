package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * Object form of a match query: the text and how its words combine.
 */
public class MatchText {
    private final String query;
    private final Operator operator;

    /**
     * The operator decides whether every word of the query or any one of them must match.
     */
    public MatchText(String query, Operator operator) {
        this.query = query;
        this.operator = operator;
    }

    public String getQuery() {
        return query;
    }

    public Operator getOperator() {
        return operator;
    }
}
