/*
 * Primary key constraint: ColumnsConstraint holds its name and columns, given either not at all,
 * as varargs or as a List, and getTypeName gives its SQL keyword.
 */
package net.galnenia.thunwind.meta;

import java.util.List;

/**
 * Primary key constraint.
 */
public class PrimaryKeyConstraint extends ColumnsConstraint<PrimaryKeyConstraint> {
    private static final long serialVersionUID = 1L;

    public PrimaryKeyConstraint(String name) {
        super(name);
    }

    public PrimaryKeyConstraint(String name, String... columns) {
        super(name, columns);
    }

    public PrimaryKeyConstraint(String name, List<String> columns) {
        super(name, columns);
    }

    @Override
    public String getTypeName() {
        return "primary key";
    }
}
