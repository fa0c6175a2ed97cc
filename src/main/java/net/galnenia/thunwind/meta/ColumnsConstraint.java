package net.galnenia.thunwind.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Constraints based on fields.
 */
public abstract class ColumnsConstraint<C extends ColumnsConstraint> extends Constraint {
    private static final long serialVersionUID = 1L;

    /**
     * List of column names involved in constraints.
     */
    private List<String> columns;

    public ColumnsConstraint() {
        // Default constructors use a growable list so addColumn works immediately.
        columns = new ArrayList(5);
    }

    /**
     * Constructor.
     *
     * @param name constraint name.
     */
    protected ColumnsConstraint(String name) {
        super(name);
        columns = new ArrayList(5);
    }

    /**
     * Constructor.
     *
     * @param name    constraint name.
     * @param columns the set of column names involved in the constraint.
     */
    protected ColumnsConstraint(String name, List<String> columns) {
        super(name);
        this.columns = columns;
    }

    /**
     * Constructor.
     *
     * @param name    constraint name.
     * @param columns the array of column names involved in the constraint.
     */
    protected ColumnsConstraint(String name, String... columns) {
        super(name);
        // Copy into a growable list so addColumn works on a constraint built this way.
        this.columns = new ArrayList<String>(Arrays.asList(columns));
    }

    /**
     * Returns the set of column names involved in the constraint.
     *
     * @return the set of column names involved in the constraint.
     */
    public List<String> getColumns() {
        return this.columns;
    }

    /**
     * Set the set of column names involved in the constraint.
     *
     * @param columns the set of column names involved in the constraint.
     */
    public C setColumns(List<String> columns) {
        this.columns = columns;
        return (C) this;
    }

    /**
     * Add a column name to the constraint.
     *
     * @param column column name.
     * @return the constraint object itself.
     */
    public C addColumn(String column) {
        this.columns.add(column);
        return (C) this;
    }

    /**
     * Determines whether to include the specified column.
     *
     * @param column column name.
     * @return true if the column name is included.
     */
    public boolean containsColumn(String column) {
        // Column names are compared ignoring case.
        for (String col : columns) {
            if (col.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two constraints are equal when they are the same class and every column of this one appears
     * in the other, ignoring case and order; the constraint name is ignored.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ColumnsConstraint that = (ColumnsConstraint) o;
        List<String> thatCols = that.columns;
        int n = this.columns.size();
        if (thatCols.size() != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            String col = this.columns.get(i);
            int j;
            for (j = 0; j < n; j++) {
                if (col.equalsIgnoreCase(thatCols.get(j))) {
                    break;
                }
            }
            if (j == n) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        // The hash ignores case and order of the columns, consistent with equals.
        int h = 0;
        for (String col : columns) {
            int ch = 0;
            for (int i = 0; i < col.length(); i++) {
                ch = 31 * ch + Character.toLowerCase(Character.toUpperCase(col.charAt(i)));
            }
            h += ch;
        }
        return h;
    }
}
