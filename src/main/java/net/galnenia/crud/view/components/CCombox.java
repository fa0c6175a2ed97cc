package net.galnenia.crud.view.components;

import net.galnenia.commons.util.DataConvert;

/**
 * A drop-down list of the options. Its "editable" property lets the user type a value of their own;
 * "nullable" adds an empty first option (by default, when the field is not required).
 */
public class CCombox extends SelectableComponent<CCombox> {

    /**
     * The expression is read for the selected value and names the posted field.
     */
    public CCombox(String expression) {
        super(expression);
    }

    /**
     * True when the user may type a value that is not one of the options.
     */
    public boolean isEditable(Object model) throws Exception {
        return DataConvert.toBoolean(getProperty(model, "editable"));
    }

    /**
     * Whether an empty option comes first, or null when the "nullable" property is not set.
     */
    public Boolean isNullable(Object model) throws Exception {
        Object nullable = getProperty(model, "nullable");
        // Null rather than false, so the caller can fall back on whether the field is required.
        return nullable == null ? null : DataConvert.toBoolean(nullable);
    }

    /**
     * The markup of the empty option; none by default.
     */
    public String getEmpty() {
        return "";
    }
}
