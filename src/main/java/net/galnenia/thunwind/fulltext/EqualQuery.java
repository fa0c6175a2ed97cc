package net.galnenia.thunwind.fulltext;

import java.io.Serializable;

/**
 * Condition that a field equals a value; its negation is the generic not operation.
 */
public class EqualQuery extends TypeFieldQuery {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as given, so a mutable value changed later by the caller changes this query too.
     */
    private Serializable value;

    public EqualQuery(String field, Class<?> type, Serializable value) {
        super(field, type);
        this.value = value;
    }

    public Serializable getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getField() + "=" + getValueString(value);
    }
}
