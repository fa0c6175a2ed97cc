package net.galnenia.thunwind.fulltext;

import java.io.Serializable;

/**
 * One field value of a document handed to a FullTextEngine, with the type the engine indexes it
 * as and how it is indexed: split into words (tokenized), kept for reading back (stored), and
 * usable for ordering (sortable).
 */
public class FullTextTerm {
    private final String field;
    private final Serializable value;
    private final Class<?> type;
    private final boolean tokenized;
    private final boolean stored;
    private final boolean sortable;

    /**
     * All fields are final, so a term cannot change after construction; value and type are stored
     * as given and not checked against each other.
     */
    public FullTextTerm(String field, Serializable value, Class<?> type, boolean tokenized, boolean stored, boolean sortable) {
        this.field = field;
        this.value = value;
        this.type = type;
        this.tokenized = tokenized;
        this.stored = stored;
        this.sortable = sortable;
    }

    public String getField() {
        return field;
    }

    public Serializable getValue() {
        return value;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isTokenized() {
        return tokenized;
    }

    public boolean isStored() {
        return stored;
    }

    public boolean isSortable() {
        return sortable;
    }
}
