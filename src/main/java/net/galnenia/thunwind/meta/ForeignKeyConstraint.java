package net.galnenia.thunwind.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreign key constraint: its columns refer to the columns of a reference table, with an action
 * on delete of the referenced row.
 */
public class ForeignKeyConstraint extends ColumnsConstraint<ForeignKeyConstraint> {
    private static final long serialVersionUID = 1L;

    private String referenceTable;
    private List<String> referenceColumns;
    private CascadeType onDelete;

    public ForeignKeyConstraint() {
        // Starts with an empty list so that addReferenceColumn can fill it.
        referenceColumns = new ArrayList<>(5);
    }

    public ForeignKeyConstraint(String name, String referenceTable, CascadeType onDelete) {
        super(name);
        this.referenceTable = referenceTable;
        this.onDelete = onDelete;
        referenceColumns = new ArrayList<>(5);
    }

    public ForeignKeyConstraint(String name, List<String> columns, String referenceTable, List<String> referenceColumns,
                                CascadeType onDelete) {
        super(name, columns);
        this.referenceTable = referenceTable;
        // The given list is stored, not copied. addReferenceColumn adds to it, so it must accept
        // additions.
        this.referenceColumns = referenceColumns;
        this.onDelete = onDelete;
    }

    @Override
    public String getTypeName() {
        return "foreign key";
    }

    public String getReferenceTable() {
        return referenceTable;
    }

    public void setReferenceTable(String referenceTable) {
        this.referenceTable = referenceTable;
    }

    public List<String> getReferenceColumns() {
        return referenceColumns;
    }

    /**
     * Reference columns pair with the constraint's columns by position, so they must be added in
     * the same order.
     */
    public void addReferenceColumn(String column) {
        referenceColumns.add(column);
    }

    /**
     * The action on delete of the referenced row; null means none is given.
     */
    public CascadeType getOnDelete() {
        return onDelete;
    }

    public void setOnDelete(CascadeType onDelete) {
        this.onDelete = onDelete;
    }
}
