package net.galnenia.crud.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.language.Language;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudContext;
import net.galnenia.crud.ListCrud;
import net.galnenia.crud.TreeCrud;

/**
 * Helpers of the crud views: the columns an export writes, column trees, cell values and
 * language words.
 */
public final class CrudViewUtils {

    private CrudViewUtils() {
    }

    /**
     * The columns of the crud's table (or tree table) view that have a value to export, groups
     * kept; columns that only show components are left out. A crud whose view has no columns
     * exports one column, the text of each record (ListCrud/TreeCrud toString).
     */
    public static List<Column> getExportColumns(final Crud crud) throws Exception {
        // Only a TableView gets beforeShow before its columns are read, so columns a subclass adds
        // there are exported too. A TreeTableView's columns are read as they stand.
        Object view = crud.getView();
        if (view instanceof TableView) {
            ((TableView<?>) view).beforeShow();
            return getExportColumns(((TableView<?>) view).getColumns());
        }
        if (view instanceof TreeTableView) {
            return getExportColumns(((TreeTableView<?>) view).getColumns());
        }
        // For any other view, one column with an empty title gives the text of each record.
        Cell text = new Cell() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public Object getValue(Object record) throws Exception {
                // The crud decides the record's text when it is a ListCrud or TreeCrud. Otherwise
                // DataConvert.toString is used.
                if (crud instanceof ListCrud) {
                    return ((ListCrud) crud).toString(record);
                }
                if (crud instanceof TreeCrud) {
                    return ((TreeCrud) crud).toString(record);
                }
                return DataConvert.toString(record);
            }
        };
        return Collections.<Column>singletonList(new TextColumn("", text));
    }

    /**
     * Keeps only TextColumns that have a value, and groups left with at least one such column.
     * Column order is unchanged.
     */
    private static List<Column> getExportColumns(List<Column> columns) {
        List<Column> result = new ArrayList<Column>(columns.size());
        for (Column column : columns) {
            if (column instanceof ColumnGroup) {
                List<Column> children = getExportColumns(((ColumnGroup) column).getColumns());
                if (!children.isEmpty()) {
                    // A new group holds the kept children, so the view's own group still has all
                    // of its columns.
                    result.add(new ColumnGroup(column.title, children));
                }
            } else if (column instanceof TextColumn && ((TextColumn) column).value != null) {
                result.add(column);
            }
        }
        return result;
    }

    /**
     * The leaf columns, groups opened depth first.
     */
    public static List<Column> flatten(List<Column> columns) {
        List<Column> result = new ArrayList<Column>(columns.size());
        flatten(columns, result);
        return result;
    }

    /**
     * Appends leaves in depth-first order. Cells and values are built in this same order, so cell
     * i belongs to leaf column i.
     */
    private static void flatten(List<Column> columns, List<Column> result) {
        for (Column column : columns) {
            if (column instanceof ColumnGroup) {
                flatten(((ColumnGroup) column).getColumns(), result);
            } else {
                result.add(column);
            }
        }
    }

    /**
     * The number of header rows the columns take: 1 for plain columns, one more for each level of
     * groups.
     */
    public static int getDeep(List<Column> columns) {
        int deep = 0;
        for (Column column : columns) {
            // Example: [a, group(b, group(c))] gives a = 1 and the outer group = max(1, 1 + 1) + 1
            // = 3, so 3 header rows. An empty list gives 0; an empty group counts 1.
            int d = column instanceof ColumnGroup ? getDeep(((ColumnGroup) column).getColumns()) + 1 : 1;
            if (d > deep) {
                deep = d;
            }
        }
        return deep;
    }

    /**
     * The value for the object: a Cell gives its value for it, anything else is the value itself.
     */
    public static Object getValue(Object value, Object obj) throws Exception {
        return value instanceof Cell ? ((Cell) value).getValue(obj) : value;
    }

    /**
     * The value for the object as text; a text value is taken as a word of the current language,
     * whose ${...} parts are read from the object.
     */
    public static String getValueWithLanguage(Object value, Object obj) {
        Object v = null;
        try {
            v = getValue(value, obj);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
        if (v instanceof String) {
            // The text is passed both as the word and as its fallback, and the object fills in the
            // ${...} parts.
            return Language.getLanguage().getWord((String) v, (String) v, obj);
        }
        return DataConvert.toString(v);
    }

    /**
     * What a column shows for a model: the column's display (components, a Cell) or else its text,
     * both through the UI manager when there is one.
     */
    public static Object display(Column column, Object model) throws Exception {
        // A display that is set wins over the text. A DisplayColumn with a null display falls back
        // to the text of its value.
        if (column instanceof DisplayColumn && ((DisplayColumn) column).getDisplay() != null) {
            return show(((DisplayColumn) column).getDisplay(), model);
        }
        if (column instanceof TextColumn) {
            return show(((TextColumn) column).getText(model), model);
        }
        // A column that is neither kind, such as a group, shows nothing.
        return null;
    }

    /**
     * What a display (components, a Cell) shows for a model, through the UI manager when there is
     * one.
     */
    static Object show(Object display, Object model) throws Exception {
        UIManager manager = UIManager.getUIManager();
        // Without a manager, a Cell gives its value and any other display is returned as it is.
        // The null expression means field names get no prefix.
        return manager == null ? getValue(display, model) : manager.display(display, model, null);
    }

    /**
     * Evaluates an expression on an object: a property path is read directly (a null on the way
     * gives null), anything else through the crud context.
     */
    public static Object eval(String expression, Object obj) throws Exception {
        // A plain property path skips the crud context and is read straight from the object.
        if (BeanUtils.isVariable(expression)) {
            return BeanUtils.getValue(obj, expression);
        }
        CrudContext context = CrudConfig.getContext();
        // With no context set, BeanUtils evaluates the expression with a null third argument.
        return context == null ? BeanUtils.eval(expression, obj, null) : context.eval(expression, obj);
    }
}
