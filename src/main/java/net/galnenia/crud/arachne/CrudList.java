/*
 * Renders a list component for a ListCrud-backed view. It loads all items on the server, merges
 * checkbox settings and view properties into the tag attributes, and then delegates the markup to
 * PageList.createHtml0 together with a client-side load function. If the page's current crud
 * equals this crud, the load function calls the page-level loadAll. Otherwise a script first
 * defines an object named id + "$crud", and load calls that object's loadAll with a "pre-action:
 * showList" header.
 */
package net.galnenia.crud.arachne;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.components.AbstractPageComponent;
import net.galnenia.arachne.components.PageList;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.ListCrud;
import net.galnenia.crud.view.CheckBoxListView;
import net.galnenia.crud.view.CheckBoxType;
import net.galnenia.crud.view.ListView;
import net.galnenia.crud.view.Propertied;

public class CrudList extends AbstractPageComponent<ListView>
{
    /**
     * Drag-and-drop property names that are copied from a Propertied view into the attributes when
     * the tag does not already set them.
     */
    public static final Set<String> PROPERTIES = new HashSet<String>();

    static
    {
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
        ListCrud<?> crud = (ListCrud) getModel().getCrud();
        // The items are loaded during rendering, so the initial list contents ship with the page;
        // the load function is used for later reloads.
        List<?> items = crud.loadAll();
        String checkboxName = null;
        if (model instanceof CheckBoxListView)
        {
            CheckBoxType checkBoxType = ((CheckBoxListView) model).getCheckBoxType();
            // Only the checkbox and radio types set checkboxName and checkMode; any other type
            // leaves checkboxName null.
            if (checkBoxType == CheckBoxType.checkbox || checkBoxType == CheckBoxType.radio)
            {
                checkboxName = ((CheckBoxListView) model).getCheckBoxName();
                attributes.put("checkMode", checkBoxType);
            }
        }
        if (model instanceof Propertied)
        {
            Propertied propertied = (Propertied) model;
            for (String property : PROPERTIES)
            {
                // Attributes given on the tag take priority over view properties. Property values
                // are resolved against the crud.
                if (!attributes.containsKey(property) && propertied.containsProperty(property))
                    attributes.put(property, propertied.getProperty(crud, property));
            }
            // The view's list-specific event names (onlistclick, onlistdblclick, onlistselect) map
            // onto the generic onclick, ondblclick and onselect attributes, again only when the
            // tag has not set them.
            if (!attributes.containsKey("onclick")
                    && propertied.containsProperty("onlistclick"))
                attributes.put("onclick", propertied.getProperty(crud, "onlistclick"));
            if (!attributes.containsKey("ondblclick")
                    && propertied.containsProperty("onlistdblclick"))
                attributes.put("ondblclick", propertied.getProperty(crud, "onlistdblclick"));
            if (!attributes.containsKey("onselect")
                    && propertied.containsProperty("onlistselect"))
                attributes.put("onselect", propertied.getProperty(crud, "onlistselect"));
        }
        String id = StringUtils.toString(attributes.get("id"));
        if (id == null) id = "list";
        Crud contextCrud = CrudConfig.getContext().getCrud();
        // Same crud as the page: the load function calls the unqualified loadAll, and no separate
        // crud object is emitted.
        if (contextCrud != null && contextCrud.equals(crud))
            return PageList.createHtml0(tag, attributes, id, items, checkboxName,
                    "function(callback)\n" +
                            "{\n" +
                            "loadAll({wait:false,check:false,callback:callback});\n" +
                            "}");
        // For id "list", the crud object is "list$crud", and its object script is written ahead of
        // the list markup.
        String crudVariable = id + "$crud";
        return "<script>\n"
                + PageClass.getClassInfo(crud.getClass()).getObjectScript(crud, crudVariable)
                + "\n</script>\n"
                + PageList.createHtml0(tag, attributes, id, items, checkboxName,
                "function(callback)\n" +
                        "{\n" +
                        crudVariable +
                        ".loadAll({wait:false,check:false,callback:callback,headers:{\"pre-action\":\"showList\"}});\n" +
                        "}");
    }
}
