package net.galnenia.thunwind.fulltext;

import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;

/**
 * An ordering on a full-text field, carrying the field type along with the field name and
 * direction.
 */
public class FullTextOrder extends Order {
    private static final long serialVersionUID = 3613430907397814084L;
    private Class<?> fieldType;

    /**
     * constructor
     * @param field order field
     * @param type order type
     * @param fieldType field type
     */
    public FullTextOrder(String field, OrderType type, Class<?> fieldType) {
        super(field, type);
        this.fieldType = fieldType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }
}
