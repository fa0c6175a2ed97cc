/*
 * Condition matching records where a field has a value; it prints as "<field> is not null" and
 * negates to a NullQuery on the same field and type.
 */
package net.galnenia.thunwind.fulltext;

public class NotNullQuery extends TypeFieldQuery {
    private static final long serialVersionUID = -3890697384098352905L;

    /**
     * constructor
     * @param field query field
     * @param type field type
     */
    public NotNullQuery(String field, Class<?> type) {
        super(field, type);
    }

    @Override
    public String toString() {
        return getField() + " is not null";
    }

    @Override
    public QueryExpression not() {
        return new NullQuery(getField(), getType());
    }
}
