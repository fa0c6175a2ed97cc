/*
 * Renders a tree component for a TreeCrud-backed view. It displays the crud's root through the
 * view and merges checkbox settings, rootVisible and view properties into the attributes. It then
 * delegates the markup to PageTree.createHtml0 with a lazy child-loading function. As in the list,
 * that function calls the page-level loadChildren when the page's crud equals this crud, and
 * otherwise calls it on a separately emitted object named id + "$crud". For a searchable
 * SearchTreeCrud, it marks the tree searchable and may append a searchByText function.
 */
package net.galnenia.crud.arachne;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.components.AbstractPageComponent;
import net.galnenia.arachne.components.PageTree;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.SearchTreeCrud;
import net.galnenia.crud.TreeCrud;
import net.galnenia.crud.view.CheckBoxTreeView;
import net.galnenia.crud.view.CheckBoxType;
import net.galnenia.crud.view.Propertied;
import net.galnenia.crud.view.TreeView;

public class CrudTree extends AbstractPageComponent<TreeView>
{
    /**
     * Tree and drag-and-drop property names copied from a Propertied view into the attributes when
     * the tag does not set them.
     */
    public static final Set<String> PROPERTIES = new HashSet<String>();

    static
    {
        PROPERTIES.add("multiple");
        PROPERTIES.add("singleExpand");
        PROPERTIES.add("enableDrop");
        PROPERTIES.add("enableDrag");
        PROPERTIES.add("ddGroup");
        PROPERTIES.add("startdrag");
        PROPERTIES.add("enddrag");
        PROPERTIES.add("ondragover");
        PROPERTIES.add("ondrop");
    }

    public String createHtml(String tag, Map<String, Object> attributes)
            throws Exception
    {
        TreeCrud crud = (TreeCrud) getModel().getCrud();
        // The root node is passed through the view's display before it reaches PageTree, so the
        // client receives the displayed form, not the raw root.
        Object root = model.display(crud.getRoot());
        String checkboxName = null;
        if (model instanceof CheckBoxTreeView)
        {
            CheckBoxType checkBoxType = ((CheckBoxTreeView) model).getCheckBoxType();
            // Only the checkbox and radio types set checkboxName and checkMode; any other type
            // leaves checkboxName null.
            if (checkBoxType == CheckBoxType.checkbox || checkBoxType == CheckBoxType.radio)
            {
                checkboxName = ((CheckBoxTreeView) model).getCheckBoxName();
                attributes.put("checkMode", checkBoxType);
            }
        }
        // An explicit rootVisible attribute wins; otherwise the view's setting is used.
        if (!attributes.containsKey("rootVisible"))
            attributes.put("rootVisible", model.isRootVisible());
        if (model instanceof Propertied)
        {
            Propertied propertied = (Propertied) model;
            for (String property : PROPERTIES)
            {
                if (!attributes.containsKey(property) && propertied.containsProperty(property))
                    attributes.put(property, propertied.getProperty(crud, property));
            }
            // The tree-specific events ontreeclick, ontreedblclick and ontreeselect fill the
            // generic event attributes only when the tag has not set them.
            if (!attributes.containsKey("onclick")
                    && propertied.containsProperty("ontreeclick"))
                attributes.put("onclick", propertied.getProperty(crud, "ontreeclick"));
            if (!attributes.containsKey("ondblclick")
                    && propertied.containsProperty("ontreedblclick"))
                attributes.put("ondblclick", propertied.getProperty(crud, "ontreedblclick"));
            if (!attributes.containsKey("onselect")
                    && propertied.containsProperty("ontreeselect"))
                attributes.put("onselect", propertied.getProperty(crud, "ontreeselect"));
        }
        // The searchable attribute depends only on the crud type and the view's isSupportSearch.
        // The searchByText script below also requires the crud's own supportSearch.
        if (crud instanceof SearchTreeCrud && getModel().isSupportSearch())
        {
            attributes.put("searchable", true);
        }
        String id = StringUtils.toString(attributes.get("id"));
        if (id == null) id = "tree";
        String crudVariable = null;
        // Exactly one of html and buffer is set by the branch below: html when the page shares the
        // crud, buffer otherwise. The search step and the final line reconcile the two into a
        // single result.
        StringBuilder buffer = null;
        String html = null;
        Crud contextCrud = CrudConfig.getContext().getCrud();
        // Same crud as the page: the child loader calls the unqualified loadChildren with a
        // "pre-action: showTree" header.
        if (contextCrud != null && contextCrud.equals(crud))
            html = PageTree.createHtml0(tag, attributes, id, root, checkboxName,
                    "function(id,callback)\n" +
                            "{\n" +
                            "loadChildren(id,{wait:false,check:false,callback:callback,headers:{\"pre-action\":\"showTree\"}});\n" +
                            "}");
        else
        {
            // For id "tree", the crud object is "tree$crud", and its object script precedes the
            // tree markup.
            crudVariable = id + "$crud";
            buffer = new StringBuilder();
            buffer.append("<script>\n").append(PageClass.getClassInfo(crud.getClass()).getObjectScript(crud, crudVariable)).append("\n</script>\n");
            buffer.append(PageTree.createHtml0(tag, attributes, id, root, checkboxName,
                    "function(id,callback)\n" +
                            "{\n" +
                            crudVariable +
                            ".loadChildren(id,{wait:false,check:false,callback:callback,headers:{\"pre-action\":\"showTree\"}});\n" +
                            "}"));
        }
        if (crud instanceof SearchTreeCrud && getModel().isSupportSearch())
        {
            SearchTreeCrud searchCrud = (SearchTreeCrud) crud;
            if (searchCrud.supportSearch())
            {
                // In the shared-crud case only html exists, so it is copied into a new buffer
                // before the search script is appended.
                if (buffer == null)
                    buffer = new StringBuilder(html);
                buffer.append("\n<script>\n");
                // The client searchByText function forwards the text to the crud's searchByText,
                // on the id$crud object when one was emitted.
                buffer.append(id).append(".searchByText=function(text,callback){\n");
                if (crudVariable != null) buffer.append(crudVariable).append(".");
                buffer.append("searchByText(text,{wait:false,check:false,callback:callback});\n");
                buffer.append("};\n");
                buffer.append("</script>");
                html = buffer.toString();
            }
        }
        // When no search script was added in the separate-crud case, html is still null and the
        // markup is taken from the buffer.
        if (html == null) html = buffer.toString();
        return html;
    }
}
