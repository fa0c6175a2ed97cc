package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * Matches documents that have a value in the field, sent as {"exists": {"field": name}}.
 */
public class ExistsQuery implements Query {
    private final String field;

    public ExistsQuery(String field) {
        // Documents whose field is null or missing do not match.
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
