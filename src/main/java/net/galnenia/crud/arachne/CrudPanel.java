/*
 * Writes a panel view as an HTML element, named by the tag, that wraps a table with two cells per
 * field row: a title cell and a field cell. The element takes the given attributes, with the id
 * first. Rows come from the panel model's columns, and column groups are handled recursively
 * inside the same table.
 */
package net.galnenia.crud.arachne;

import java.util.List;
import java.util.Map;

import net.galnenia.arachne.components.AbstractPageComponent;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.Crud;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.ColumnGroup;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.DisplayColumn;
import net.galnenia.crud.view.PanelView;
import net.galnenia.crud.view.components.Component;

/**
 * Renders a panel view as an element holding a table with one row per field: its title and what
 * it shows for the crud. A column group gives a heading row over its fields; a hidden column's row
 * is hidden.
 */
public class CrudPanel extends AbstractPageComponent<PanelView> {

    public String createHtml(String tag, Map<String, Object> attributes) throws Exception {
        String id = StringUtils.toString(attributes.get("id"));
        // Without an id attribute the element is given the id "panel"; the id is HTML-escaped.
        if (id == null) {
            id = "panel";
        }
        StringBuilder buffer = new StringBuilder("<").append(tag);
        buffer.append(" id=\"").append(HtmlUtils.escapeString(id)).append("\"");
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            String name = entry.getKey();
            // The id has already been written and component:init is left out; every other
            // attribute is copied with its value as text.
            if (!"id".equals(name) && !"component:init".equals(name)) {
                buffer.append(" ").append(name).append("=\"")
                        .append(DataConvert.toString(entry.getValue())).append("\"");
            }
        }
        buffer.append(">\n<table class=\"cyan-panel\">\n");
        // The model is the PanelView, which supplies both the columns and the crud whose values
        // they display.
        createRows(buffer, model.getColumns(), model.getCrud());
        buffer.append("</table>\n</").append(tag).append(">");
        return buffer.toString();
    }

    private void createRows(StringBuilder buffer, List<Column> columns, Crud crud) throws Exception {
        for (Column column : columns) {
            // A group adds a heading row across both cells and then its own columns' rows, so
            // nested groups give nested headings in one flat table.
            if (column instanceof ColumnGroup) {
                buffer.append("<tr><th colspan=\"2\">")
                        .append(StringUtils.toStringWithNullToEmpty(HtmlUtils.escapeHtml(column.getTitle())))
                        .append("</th></tr>\n");
                createRows(buffer, ((ColumnGroup) column).getColumns(), crud);
                continue;
            }
            String title = null;
            buffer.append("<tr");
            if (column instanceof DisplayColumn) {
                DisplayColumn displayColumn = (DisplayColumn) column;
                if (displayColumn.isHidden()) {
                    buffer.append(" style=\"display:none\"");
                }
                Component header = displayColumn.getHeader();
                // A header component's output is used as written; only the plain column title,
                // used when there is no header or it displays null, is escaped.
                if (header != null) {
                    title = StringUtils.toString(header.display());
                }
            }
            if (title == null) {
                title = StringUtils.toStringWithNullToEmpty(HtmlUtils.escapeHtml(column.getTitle()));
            }
            buffer.append("><td class=\"cyan-panel-title\">").append(title).append("</td>");
            // The field cell shows what CrudViewUtils.display returns for this column and crud,
            // with null written as empty.
            buffer.append("<td class=\"cyan-panel-field\">")
                    .append(StringUtils.toStringWithNullToEmpty(CrudViewUtils.display(column, crud)))
                    .append("</td></tr>\n");
        }
    }
}
