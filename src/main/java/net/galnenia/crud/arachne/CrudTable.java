/*
 * Renders a table component for a TableView as a tag holding a script that constructs a
 * client-side Cyan.Table. createHtml calls beforeShow, merges view properties into the attributes,
 * and imports the table widget script. It writes the tag with its plain attributes, then the
 * column definition array, then assigns the remaining attributes as script properties.
 * createColumns builds the column array recursively, sharing one counter so that each leaf column
 * gets its own cells index. For a ListCrud, the script also gets paging state and load and
 * loadChildren functions that call the page-level loadPage and loadChildren.
 */
package net.galnenia.crud.arachne;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.arachne.ForwardContext;
import net.galnenia.arachne.JsonUtils;
import net.galnenia.arachne.RequestContext;
import net.galnenia.arachne.components.AbstractPageComponent;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.HtmlUtils;
import net.galnenia.commons.util.MutableInteger;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.json.JsonSerializer;
import net.galnenia.crud.Crud;
import net.galnenia.crud.ListCrud;
import net.galnenia.crud.RecordCrud;
import net.galnenia.crud.view.Align;
import net.galnenia.crud.view.BaseColumn;
import net.galnenia.crud.view.CheckBoxType;
import net.galnenia.crud.view.CheckboxTableView;
import net.galnenia.crud.view.Column;
import net.galnenia.crud.view.ColumnGroup;
import net.galnenia.crud.view.DisplayColumn;
import net.galnenia.crud.view.Propertied;
import net.galnenia.crud.view.RowRemarkTableView;
import net.galnenia.crud.view.TableView;
import net.galnenia.crud.view.UIManager;
import net.galnenia.crud.view.components.Component;

public class CrudTable extends AbstractPageComponent<TableView>
{
    /**
     * Attribute names written as script properties on the table object rather than as tag
     * attributes; the static block adds all of TABLEPROPERTIES to this set.
     */
    public static final Set<String> PROPERTIES = new HashSet<String>();
    /**
     * The subset of property names that are copied from a Propertied view when the tag does not
     * set them.
     */
    public static final Set<String> TABLEPROPERTIES = new HashSet<String>();

    static
    {
        PROPERTIES.add("width");
        PROPERTIES.add("height");
        PROPERTIES.add("title");
        PROPERTIES.add("autoRender");
        PROPERTIES.add("autoLoad");
        PROPERTIES.add("onclick");
        PROPERTIES.add("ondblclick");
        TABLEPROPERTIES.add("enableDrag");
        TABLEPROPERTIES.add("enableDrop");
        TABLEPROPERTIES.add("ddGroup");
        TABLEPROPERTIES.add("dragGroup");
        TABLEPROPERTIES.add("dropGroup");
        TABLEPROPERTIES.add("startdrag");
        TABLEPROPERTIES.add("enddrag");
        TABLEPROPERTIES.add("ondragover");
        TABLEPROPERTIES.add("ondrop");
        TABLEPROPERTIES.add("cellSelectable");
        TABLEPROPERTIES.add("forceFit");
        PROPERTIES.addAll(TABLEPROPERTIES);
    }

    public String createHtml(String tag, Map<String, Object> attributes)
            throws Exception
    {
        // beforeShow runs before any properties or columns are read from the view.
        model.beforeShow();
        if (model instanceof Propertied)
        {
            Crud crud = getModel().getCrud();
            Propertied propertied = (Propertied) model;
            // The view's table-specific events ontableclick and ontabledblclick fill onclick and
            // ondblclick only when the tag has not set them.
            if (!attributes.containsKey("onclick")
                    && propertied.containsProperty("ontableclick"))
                attributes.put("onclick", propertied.getProperty(crud, "ontableclick"));
            if (!attributes.containsKey("ondblclick")
                    && propertied.containsProperty("ontabledblclick"))
                attributes.put("ondblclick", propertied.getProperty(crud, "ontabledblclick"));
            for (String property : TABLEPROPERTIES)
            {
                if (!attributes.containsKey(property) && propertied.containsProperty(property))
                    attributes.put(property, propertied.getProperty(crud, property));
            }
        }
        ForwardContext context = RequestContext.getContext().getForwardContext();
        context.importJs(context.getJsPath() + "/widgets/table.js");

        String id = StringUtils.toString(attributes.get("id"));
        if (id == null) id = "table";
        // Unlike the chart, the wrapper tag is always written here.
        StringBuilder buffer = new StringBuilder("<").append(tag);
        buffer.append(" id=\"").append(HtmlUtils.escapeString(id)).append("\"");
        for (Map.Entry<String, Object> entry : attributes.entrySet())
        {
            String name = entry.getKey();
            // Names in PROPERTIES are left off the tag because the loop after the column array
            // assigns them on the script object instead.
            if (!"id".equals(name) && !"component:init".equals(name) && !PROPERTIES.contains(name))
            {
                buffer.append(" ").append(name).append("=\"")
                        .append(DataConvert.toString(entry.getValue())).append("\"");
            }
        }
        buffer.append(">\n");
        buffer.append("<script>\n");
        // Same naming rule as the chart: a dotted id such as "page.grid" first requires the "page"
        // object, and an undotted id is declared with var.
        int index = id.lastIndexOf(".");
        if (index > 0)
            buffer.append("Cyan.requireObj(\"").append(id, 0, index).append("\");\n");
        else
            buffer.append("var ");
        JsonSerializer serializer = JsonUtils.getJsonSerializer(buffer, true);
        buffer.append(id).append("=new Cyan.Table(\"")
                .append(id).append("\",[");
        // A checkbox column is prepended only when the view reports hasCheckbox. A null type
        // defaults to checkbox, the type none suppresses the column, and an empty name becomes
        // "keys". The column is locked, takes its value from each row's key, and takes its checked
        // state from each row's checked field.
        if (model instanceof CheckboxTableView && ((CheckboxTableView) model).hasCheckbox())
        {
            CheckboxTableView checkboxTableView = (CheckboxTableView) model;
            CheckBoxType checkBoxType = checkboxTableView.getCheckBoxType();
            if (checkBoxType == null) checkBoxType = CheckBoxType.checkbox;
            if (checkBoxType != CheckBoxType.none)
            {
                String checkBoxName = checkboxTableView.getCheckBoxName();
                if (StringUtils.isEmpty(checkBoxName)) checkBoxName = "keys";
                buffer.append("{name:'checkbox$',locked:true,checkboxName:'")
                        .append(checkBoxName)
                        .append("',valueProvider:'key',checkedProvider:'checked',checkboxType:'")
                        .append(checkBoxType).append("'},");
            }
        }
        List<Column> columns = ((TableView) model).getColumns();
        // A fresh counter is used for each render, so cell indexes restart for every table.
        createColumns(buffer, columns, new MutableInteger());
        buffer.append("]);\n");
        // Each non-null PROPERTIES attribute becomes a JSON-serialized assignment. For example, a
        // width attribute "300" writes id.width="300";.
        for (String name : PROPERTIES)
        {
            Object value = attributes.get(name);
            if (value != null)
            {
                buffer.append(id).append(".").append(name).append("=");
                serializer.serialize(value);
                buffer.append(";\n");
            }
        }
        Crud crud = getModel().getCrud();
        // Paging and the load functions are only emitted for a ListCrud. The crud's current
        // pageSize and pageNo seed the table's initial state.
        if (crud instanceof ListCrud)
        {
            ListCrud listCrud = (ListCrud) crud;
            buffer.append(id).append(".pageSize=").append(listCrud.getPageSize()).append(";\n");
            buffer.append(id).append(".pageNo=").append(listCrud.getPageNo()).append(";\n");
            buffer.append(id).append(".load=");
            // In the client load function, sort parameters set Cyan.Arachne.form.orderBy, with the
            // direction lowercased or null; a missing pageNo becomes 0.
            buffer.append("function(params, callback)\n    {\n        if (params.sort)\n            Cyan.Arachne.form.orderBy = {name:params.sort,type:params.dir?params.dir.toLowerCase():null};\n        var pageNo = params.pageNo;\n        if (!pageNo)\n            pageNo = 0;\n");
            String viewName = model.getViewName();
            buffer.append("Cyan.Arachne.form.viewName=");
            if (viewName == null)
                buffer.append("null");
            else
                buffer.append("\"").append(viewName).append("\"");
            buffer.append(";\n");
            // On error the table callback receives an empty page, {records:[],totalCount:0},
            // before the error handler runs.
            buffer.append("        loadPage(pageNo, {\n          callback:function(result)\n          {\n            callback(result);\n          },\n          error:function(result)\n          {\n             callback({records:[],totalCount:0});\n             Cyan.Arachne.errorHandler(result);\n          },\nwait:false,check:false,headers:{\"pre-action\":\"showList\"}});\n    };\n");
            buffer.append(id).append(".loadChildren=");
            buffer.append("function(id,callback)\n    {\n");
            // Child loading clears viewName instead of using the view's name.
            buffer.append("Cyan.Arachne.form.viewName=null;\n");
            buffer.append("        loadChildren(id, {\n          callback:function(result)\n          {\n            callback(result);\n          },\n          error:function(result)\n          {\n             callback([]);\n             Cyan.Arachne.errorHandler(result);\n          },\nwait:false,check:false,headers:{\"pre-action\":\"showList\"}});\n    };\n");
        }
        if (model instanceof RowRemarkTableView
                && ((RowRemarkTableView) model).getRowRemark() != null)
            buffer.append(id).append(".hasRemark=true;\n");
        // Initialization is skipped only when component:init is exactly the string "false"; absent
        // or any other value runs init.
        if (!"false".equals(StringUtils.toString(attributes.get("component:init"))))
        {
            buffer.append(id).append(".")
                    .append("init(\"").append(HtmlUtils.escapeString(id)).append("\");\n");
        }
        buffer.append("</script>\n");
        buffer.append("\n</").append(tag).append(">");
        return buffer.toString();
    }

    /**
     * Writes the column objects for one level, recursing into groups. A group writes only its
     * title and nested columns and does not use a counter value. Each leaf column uses the
     * counter's current value for dataProvider "cells[n]" and for its default name "column$n",
     * then advances the counter. For example, [A, Group[B, C], D] gives A cells[0], B cells[1], C
     * cells[2] and D cells[3].
     */
    private void createColumns(StringBuilder buffer, List<Column> columns, MutableInteger incrementer)
            throws Exception
    {
        // Each recursion level has its own first flag, so commas only separate siblings within one
        // array.
        boolean first = true;
        UIManager uiManager = UIManager.getUIManager();
        for (Column column : columns)
        {
            if (first)
                first = false;
            else
                buffer.append(",");
            if (column instanceof ColumnGroup)
            {
                buffer.append("{title:\"");
                buffer.append(HtmlUtils.escapeString(column.getTitle()));
                buffer.append("\",columns:[");
                createColumns(buffer, ((ColumnGroup) column).getColumns(), incrementer);
                buffer.append("]}");
            }
            else
            {
                buffer.append("{");
                String title = null;
                // A DisplayColumn's header component output is used as the title when present and
                // not null. Otherwise the column title passes through uiManager.tramsform.
                if (column instanceof DisplayColumn)
                {
                    Component component = ((DisplayColumn) column).getHeader();
                    if (component != null) title = StringUtils.toString(component.display());
                }
                if (title == null)
                    title = StringUtils.toString(uiManager.tramsform(column.getTitle()));
                buffer.append("title:\"")
                        .append(HtmlUtils.escapeString(title)).append("\"");
                buffer.append(",dataProvider:\"cells[").append(incrementer.get()).append("]\"");
                if (column instanceof BaseColumn)
                {
                    BaseColumn baseColumn = (BaseColumn) column;
                    // A BaseColumn with an order field is named by that field and marked sortable.
                    // Without one, and for columns that are not a BaseColumn, the name is column$n
                    // and the column is not sortable.
                    String field = baseColumn.getOrderField();
                    if (field == null)
                        buffer.append(",name:\"column$").append(incrementer.get()).append("\"");
                    else
                    {
                        buffer.append(",name:\"").append(field).append("\"");
                        buffer.append(",sortable:true");
                    }
                }
                else
                    buffer.append(",name:\"column$").append(incrementer.get()).append("\"");
                if (column instanceof DisplayColumn)
                {
                    DisplayColumn displayColumn = (DisplayColumn) column;
                    if (displayColumn.isLocked()) buffer.append(",locked:true");
                    if (displayColumn.isHidden()) buffer.append(",hidden:true");
                    if (displayColumn.isAutoExpand()) buffer.append(",autoExpand:true");
                    if (displayColumn.isWrap()) buffer.append(",wrap:true");
                    if (displayColumn.isMerge()) buffer.append(",merge:true");
                    // Alignment is resolved against the record type of the view's crud, taken
                    // through RecordCrud.
                    Align align = displayColumn.getAlign(((RecordCrud) getModel().getCrud()).getRecordType());
                    if (align != null) buffer.append(",align:\"").append(align).append("\"");
                    String width = displayColumn.getWidth();
                    if (width != null) buffer.append(",width:\"").append(width).append("\"");
                }
                buffer.append("}");
                // The increment comes last, so the dataProvider and name of one column both use
                // the same index.
                incrementer.getAndIncrement();
            }
        }
    }
}
