package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * A match query run on several fields, sent as {"multi_match": {"query", "type", "fields"}}.
 */
public class MultiMatchQuery implements Query {
    private final String query;
    private final MultiMatchType type;
    private final String[] fields;

    /**
     * The fields are kept as passed, not copied. A call with no fields stores an empty array, not
     * null.
     */
    public MultiMatchQuery(String query, MultiMatchType type, String... fields) {
        this.query = query;
        this.type = type;
        this.fields = fields;
    }

    public String getQuery() {
        return query;
    }

    public MultiMatchType getType() {
        return type;
    }

    public String[] getFields() {
        return fields;
    }
}
