package net.galnenia.crud.view;

import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.crud.view.components.Component;

/**
 * A column of a table shown on a page. Its cells show the display set on it (components, a Cell,
 * an array of them, all read from the record) or else the text of its value; its header may be a
 * component. Numbers are aligned right unless an alignment is set.
 */
public class DisplayColumn extends BaseColumn {

    /**
     * Null means the cells show the text of the value.
     */
    private Object display;
    private Component header;
    private boolean locked;
    private boolean hidden;
    private boolean autoExpand;
    private boolean wrap;

    public DisplayColumn(String title, Object value) {
        super(title, value);
    }

    /**
     * What the cells show instead of the text of the value, or null.
     */
    public Object getDisplay() {
        return display;
    }

    public void setDisplay(Object display) {
        this.display = display;
    }

    public Component getHeader() {
        return header;
    }

    public void setHeader(Component header) {
        this.header = header;
    }

    /**
     * Whether the column stays in place when the table scrolls sideways.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Whether the column takes the width left over.
     */
    public boolean isAutoExpand() {
        return autoExpand;
    }

    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    /**
     * The alignment set, or right when the value is a property of the record type that is a number;
     * else null.
     */
    public Align getAlign(Class<?> recordType) {
        Align align = getAlign();
        // An alignment that is set is returned as is. Without a record type, or when the value is
        // a Cell or not a property path, the result is that alignment, null when none is set.
        if (align != null || recordType == null || !(value instanceof String) || !BeanUtils.isVariable((String) value)) {
            return align;
        }
        try {
            TypeValue typeValue = BeanUtils.getExpressionTypeValue((String) value, new TypeValue(recordType, null), false);
            Type type = typeValue == null ? null : typeValue.getGType();
            // The generic type is turned into a class before the number check. Example: value
            // "price" on a record type whose price property is a number gives right.
            if (type != null && DataConvert.isNumber(BeanUtils.toClass(type))) {
                return Align.right;
            }
        } catch (Exception ex) {
            // a value that is not a property of the record type gives no alignment
        }
        return null;
    }
}
