package net.galnenia.crud.view;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.crud.Crud;

/**
 * Shows a crud as a panel of fields, one row per column: its title, and what the column shows for
 * the crud (e.g. an input bound to "entity.name", or the text of a value).
 */
public class PanelView extends CrudView<PanelView> {

    /**
     * getColumns returns this list itself, so changes made through it change the panel.
     */
    private final List<Column> columns = new ArrayList<Column>();

    public PanelView(Crud crud) {
        this(crud, null);
    }

    public PanelView(Crud crud, String viewName) {
        super(crud, viewName);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }
}
