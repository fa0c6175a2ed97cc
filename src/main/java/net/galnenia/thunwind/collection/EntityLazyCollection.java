/*
 * Abstract lazy entity collection whose subclasses supply a SQL statement and its parameters for
 * selecting the primary keys of the elements.
 */
package net.galnenia.thunwind.collection;

import java.util.Collection;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.Session;

public abstract class EntityLazyCollection<E> extends LazyCollection<E> {
    protected EntityLazyCollection(
            Class<E> elementType,
            Class<? extends Collection> collectionType,
            Session session) {
        // Passes the element type, the concrete collection class and the session unchanged to
        // LazyCollection.
        super(elementType, collectionType, session);
    }

    /**
     * 获取查询集合中元素主键的SQL
     */
    protected abstract String getIdsSql() throws PersistenceException;

    /**
     * 获取SQL参数
     */
    protected abstract Object[] getIdsSqlParmeters() throws PersistenceException;
}
