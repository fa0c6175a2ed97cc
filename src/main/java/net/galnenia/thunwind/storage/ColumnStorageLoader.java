package net.galnenia.thunwind.storage;

import net.galnenia.commons.util.PropertyInfo;

/**
 * Decides, from the property of an entity, whether its column is kept in a ColumnStorage.
 */
public interface ColumnStorageLoader {

    /**
     * The storage of the property, or null when its column stays in the table.
     */
    ColumnStorage getColumnStorage(String field, PropertyInfo property);
}
