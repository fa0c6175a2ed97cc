/*
 * Adds to each tree node a "value" array with what each column shows for that node, beside the
 * keys TreeView already puts in the node map. The column list is read again on every display call,
 * so columns added later apply to the nodes shown after that.
 */
package net.galnenia.crud.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galnenia.crud.Crud;

/**
 * A tree view with columns: each node also gets "value", what each leaf column shows for it.
 */
public class TreeTableView<N> extends TreeView<N> {

    private final List<Column> columns = new ArrayList<Column>();

    public TreeTableView(Crud crud) {
        this(crud, null);
    }

    public TreeTableView(Crud crud, String viewName) {
        super(crud, viewName);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object display(N node) throws Exception {
        // The cast holds because TreeView.display builds its result as a LinkedHashMap.
        Map<String, Object> map = (Map<String, Object>) super.display(node);
        // Values follow the order of the list CrudViewUtils.flatten returns, one per entry, so the
        // page matches them to columns by index.
        List<Column> leaves = CrudViewUtils.flatten(columns);
        Object[] values = new Object[leaves.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = CrudViewUtils.display(leaves.get(i), node);
        }
        map.put("value", values);
        return map;
    }
}
