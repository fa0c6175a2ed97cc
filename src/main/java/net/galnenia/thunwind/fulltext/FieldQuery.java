/*
 * Holds the name of the single index field that a concrete query condition tests, settable after
 * construction.
 */
package net.galnenia.thunwind.fulltext;

/**
 * A query condition bound to one index field.
 */
public abstract class FieldQuery extends QueryExpression {
    private static final long serialVersionUID = 1L;

    private String field;

    /**
     * Leaves the field null until setField is called.
     */
    public FieldQuery() {
    }

    public FieldQuery(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }
}
