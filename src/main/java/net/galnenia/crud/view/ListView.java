package net.galnenia.crud.view;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.crud.Crud;
import net.galnenia.crud.KeyBaseCrud;
import net.galnenia.crud.ListCrud;

/**
 * Shows the records of a list crud as a list of items. Each record becomes an item: "id" (its
 * key), "text", "checked" and the item properties (icon, link, events, style, css class) read for
 * the record.
 */
public class ListView<R> extends CrudView<ListView<R>>
        implements RecordDisplayView<R>, CheckBoxListView, NodePropertiedView<ListView<R>> {

    private CheckBoxType checkBoxType;
    private String checkBoxName;

    public ListView(Crud crud) {
        this(crud, null);
    }

    public ListView(Crud crud, String viewName) {
        super(crud, viewName);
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
    @SuppressWarnings("unchecked")
    public Object display(R record) throws Exception {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        Crud crud = getCrud();
        // A crud without keys leaves id null. "checked" is then looked up with a null id.
        String id = null;
        if (crud instanceof KeyBaseCrud) {
            id = DataConvert.getValueString(((KeyBaseCrud<R, ?>) crud).getKey(record));
            item.put("id", id);
        }
        item.put("text", crud instanceof ListCrud ? ((ListCrud<R>) crud).toString(record) : DataConvert.toString(record));
        // Only checkbox and radio add "checked"; none or null add nothing.
        if (checkBoxType == CheckBoxType.checkbox || checkBoxType == CheckBoxType.radio) {
            // The name is passed as set, null included. TableView instead defaults an empty name
            // to "keys".
            item.put("checked", isChecked(checkBoxName, id));
        }
        // Properties are put after the fixed entries, so a property named "id", "text" or
        // "checked" would replace that entry.
        putProperties(item, record);
        return item;
    }
}
