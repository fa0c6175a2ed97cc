/*
 * Contract for mapping one entity member to storage. init receives the entity map and manager and
 * returns whether the member is usable. get and set access the member on a bean. initValue,
 * afterAdd and afterUpdate hook into session operations, and getUpdate adds the member's changes
 * to an UpdateStruct.
 */
package net.galnenia.thunwind.map;

import java.util.List;

import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.util.UpdateStruct;

public interface MemberMap {
    String getField();
    PropertyInfo getProperty();
    Class<?> getType();
    boolean isReadOnly();
    boolean isLazy();

    /**
     * 初始化
     * @param entityMap
     * @param manager
     * @param <T>
     * @return 是否有效，true:表示有效，false这表示无效可以删除
     * @throws PersistenceException
     */
    <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException;

    Object get(Object bean) throws PersistenceException;

    void set(Object bean,Object value) throws PersistenceException;

    void initValue(Object bean,EntityMap entityMap,Session session) throws PersistenceException;

    void afterAdd(Object bean, EntityMap entityMap, Session session) throws PersistenceException;

    void afterUpdate(Object bean, EntityMap entityMap, Session session) throws PersistenceException;

    /**
     * The implementations shown here return null or an empty list when no columns are referenced.
     */
    List<String> getRefColumns();

    void getUpdate(UpdateStruct updateStruct,Object bean,EntityMap entityMap,Session manager) throws PersistenceException;
}
