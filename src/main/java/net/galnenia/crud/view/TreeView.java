package net.galnenia.crud.view;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.crud.Crud;
import net.galnenia.crud.TreeCrud;

/**
 * Shows the nodes of a tree crud as a tree whose children are loaded when a node opens. Each node
 * becomes "id" (its key), "text", "leaf", "checked" and the node properties (icon, link, events,
 * style, css class) read for the node.
 */
public class TreeView<N> extends CrudView<TreeView<N>>
        implements RecordDisplayView<N>, CheckBoxTreeView, NodePropertiedView<TreeView<N>> {

    /**
     * The root shows unless it is turned off.
     */
    private boolean rootVisible = true;
    private boolean supportSearch;
    private CheckBoxType checkBoxType;
    private String checkBoxName;

    public TreeView(Crud crud) {
        this(crud, null);
    }

    public TreeView(Crud crud, String viewName) {
        super(crud, viewName);
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    /**
     * Whether the tree offers a search box (when its crud can search).
     */
    public boolean isSupportSearch() {
        return supportSearch;
    }

    public void setSupportSearch(boolean supportSearch) {
        this.supportSearch = supportSearch;
    }

    @Override
    public CheckBoxType getCheckBoxType() {
        return checkBoxType;
    }

    @Override
    public String getCheckBoxName() {
        return checkBoxName;
    }

    public void setCheckBox(CheckBoxType type, String name) {
        this.checkBoxType = type;
        this.checkBoxName = name;
    }

    @Override
    public Object display(N node) throws Exception {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        @SuppressWarnings("unchecked")
        TreeCrud<N, ?> crud = (TreeCrud<N, ?>) getCrud();
        String id = DataConvert.getValueString(crud.getKey(node));
        map.put("id", id);
        map.put("text", crud.toString(node));
        // "leaf" is true when the node has no children, so the page offers no way to open it.
        map.put("leaf", !crud.hasChildren(node));
        // Only checkbox and radio add "checked". A null name is passed as it is.
        if (checkBoxType == CheckBoxType.checkbox || checkBoxType == CheckBoxType.radio) {
            map.put("checked", isChecked(checkBoxName, id));
        }
        // Properties are put last, and can replace an entry of the same name.
        putProperties(map, node);
        return map;
    }
}
