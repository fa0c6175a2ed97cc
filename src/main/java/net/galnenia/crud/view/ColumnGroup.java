package net.galnenia.crud.view;

import java.util.List;

/**
 * Columns under one shared title (a header cell over them).
 */
public class ColumnGroup extends Column {

    private final List<Column> columns;

    public ColumnGroup(String title, List<Column> columns) {
        super(title);
        // The list is kept as given, so later changes to it show in the group.
        this.columns = columns;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
