package net.galnenia.thunwind.storage;

import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * Keeps the value of a column outside the table, for example in a file store. A column with a
 * storage is always loaded lazily.
 */
public interface ColumnStorage {

    /**
     * Stores the (serialized) value of the column of the bean.
     *
     * @return true when the value is stored here, so it is not written to the column itself
     */
    boolean save(Object value, Object bean, ColumnMap columnMap, EntityMap entityMap, Session session, UpdateStruct struct) throws Exception;

    /**
     * Reads the stored value as the column's (serialize) type.
     *
     * @return null when nothing is stored here, so the column itself is read; Null.Object for a
     * stored null
     */
    Object load(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws Exception;

    /**
     * Removes the stored value before the bean is deleted.
     */
    void delete(Object bean, ColumnMap columnMap, EntityMap entityMap, Session session) throws Exception;
}
