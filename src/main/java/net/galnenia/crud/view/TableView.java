package net.galnenia.crud.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.Crud;
import net.galnenia.crud.KeyBaseCrud;

/**
 * Shows the records of a crud as a table. Each record becomes a row: "cells" (what each leaf
 * column shows), "key" and "checked" (for a crud with keys), "remark" and the row properties.
 * Properties other than the table's own (events such as ontableclick, drag and drop settings) are
 * read for each record and go to its row.
 */
public class TableView<R> extends CrudView<TableView<R>>
        implements RecordDisplayView<R>, CheckboxTableView, RowRemarkTableView, RowPropertiedTableView<TableView<R>> {

    /**
     * These belong to the whole table and are kept out of each row. A new table-wide property must
     * be added here, or it will be read for every record and put on its row.
     */
    private static final Set<String> TABLE_PROPERTIES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "ontableclick", "ontabledblclick", "enableDrag", "enableDrop", "ddGroup", "dragGroup", "dropGroup",
            "startdrag", "enddrag", "ondragover", "ondrop", "cellSelectable", "forceFit")));

    private final List<Column> columns = new ArrayList<Column>();
    private CheckBoxType checkBoxType;
    private String checkBoxName;
    private Object rowRemark;

    public TableView(Crud crud) {
        this(crud, null);
    }

    public TableView(Crud crud, String viewName) {
        super(crud, viewName);
    }

    /**
     * Runs before the table is shown or exported; a subclass may set its columns and properties
     * here, when the crud's state is known.
     */
    public void beforeShow() throws Exception {
    }

    /**
     * This is the list itself, so adding through it or through addColumn has the same effect.
     */
    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    @Override
    public boolean hasCheckbox() {
        // Both null and none mean no checkbox.
        return checkBoxType != null && checkBoxType != CheckBoxType.none;
    }

    @Override
    public CheckBoxType getCheckBoxType() {
        return checkBoxType;
    }

    @Override
    public String getCheckBoxName() {
        return checkBoxName;
    }

    /**
     * @param name the name the checked keys are posted under; null means "keys"
     */
    public void setCheckBox(CheckBoxType type, String name) {
        this.checkBoxType = type;
        this.checkBoxName = name;
    }

    @Override
    public Object getRowRemark() {
        return rowRemark;
    }

    public void setRowRemark(Object rowRemark) {
        this.rowRemark = rowRemark;
    }

    @Override
    public Set<String> getExcludedPropertiesForRow() {
        return TABLE_PROPERTIES;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object display(R record) throws Exception {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        // Columns are flattened again for each record, so columns set in beforeShow are taken into
        // account.
        List<Column> leaves = CrudViewUtils.flatten(columns);
        Object[] cells = new Object[leaves.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = CrudViewUtils.display(leaves.get(i), record);
        }
        row.put("cells", cells);
        Crud crud = getCrud();
        // "key" and "checked" are only written when the crud has keys. With no keys, a checkbox
        // set on the table adds nothing to the row.
        if (crud instanceof KeyBaseCrud) {
            String key = DataConvert.getValueString(((KeyBaseCrud<R, ?>) crud).getKey(record));
            row.put("key", key);
            if (hasCheckbox()) {
                // A null or empty name reads the checked keys under "keys".
                row.put("checked", isChecked(StringUtils.isEmpty(checkBoxName) ? "keys" : checkBoxName, key));
            }
        }
        if (rowRemark != null) {
            // The remark goes through the UI manager just like the cells, and only when a remark
            // is set.
            row.put("remark", CrudViewUtils.show(rowRemark, record));
        }
        // Row properties are added last, after the fixed entries.
        putProperties(row, record);
        return row;
    }
}
