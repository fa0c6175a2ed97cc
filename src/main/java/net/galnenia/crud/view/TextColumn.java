package net.galnenia.crud.view;

import net.galnenia.commons.util.DataConvert;

/**
 * A column whose value is read from each record: by an expression (a property path such as
 * "dept.name", or any expression of the crud context) or by a {@link Cell}. The value may be
 * formatted.
 */
public class TextColumn extends Column {

    /**
     * Package-private so export can leave out columns whose value is null.
     */
    final Object value;
    private String format;

    /**
     * @param value an expression, a Cell, or null for a column with no value
     */
    public TextColumn(String title, Object value) {
        super(title);
        this.value = value;
    }

    public TextColumn(String title, Object value, String format) {
        this(title, value);
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Object getValue(Object record) throws Exception {
        // A string is evaluated as an expression on the record, and a Cell gives its value. Any
        // other object is returned as it is, null included.
        return value instanceof String ? CrudViewUtils.eval((String) value, record) : CrudViewUtils.getValue(value, record);
    }

    /**
     * The value as text, formatted when a format is set; null gives "".
     */
    public String getText(Object record) throws Exception {
        Object v = getValue(record);
        // A null value gives "" before any format is applied, so the format never sees null.
        if (v == null) {
            return "";
        }
        return format == null ? DataConvert.toString(v) : DataConvert.format(v, format);
    }
}
