/*
 * Unique constraint created from a name only; ColumnsConstraint holds its columns, and its SQL
 * keyword is "unique".
 */
package net.galnenia.thunwind.meta;

/**
 * Unique constraint.
 */
public class UniqueConstraint extends ColumnsConstraint<UniqueConstraint> {
    private static final long serialVersionUID = 1L;

    public UniqueConstraint(String name) {
        super(name);
    }

    @Override
    public String getTypeName() {
        return "unique";
    }
}
