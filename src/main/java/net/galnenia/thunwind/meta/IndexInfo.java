/*
 * Describes a table index by name, uniqueness and a mutable list of columns; setUnique and
 * addColumn return the index so calls can be chained. equals and hashCode look only at the
 * columns, ignoring case and order, so two indexes over the same columns match even when their
 * names or uniqueness differ.
 */
package net.galnenia.thunwind.meta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Index of a table.
 */
public class IndexInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean unique;
    private List<String> columns;

    public IndexInfo(String name, String... columns) {
        this.name = name;
        // Copied into an ArrayList, as the fixed-size list from Arrays.asList would make addColumn
        // throw.
        this.columns = new ArrayList<>(Arrays.asList(columns));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isUnique() {
        return unique;
    }

    public IndexInfo setUnique(boolean unique) {
        this.unique = unique;
        return this;
    }

    public List<String> getColumns() {
        return columns;
    }

    /**
     * The list is stored as given; addColumn then depends on it being modifiable.
     */
    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public IndexInfo addColumn(String column) {
        columns.add(column);
        return this;
    }

    /**
     * Two indexes are equal when they cover the same columns, ignoring case and order; the name
     * and uniqueness are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexInfo)) {
            return false;
        }
        List<String> thatColumns = ((IndexInfo) o).columns;
        // Sizes must match before each column of this index is looked up among the other's
        // columns.
        if (thatColumns.size() != columns.size()) {
            return false;
        }
        for (String column : columns) {
            boolean found = false;
            for (String thatColumn : thatColumns) {
                if (column.equalsIgnoreCase(thatColumn)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (String column : columns) {
            // Upper-casing and summing makes the hash ignore case and order, as equals does:
            // ["id", "Name"] and ["NAME", "ID"] give the same hash.
            hash += column.toUpperCase().hashCode();
        }
        return hash;
    }
}
