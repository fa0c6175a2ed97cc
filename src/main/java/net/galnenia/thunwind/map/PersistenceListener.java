/*
 * Callback run with an entity and its session; it may throw any exception.
 */
package net.galnenia.thunwind.map;

import net.galnenia.thunwind.Session;

public interface PersistenceListener<T>{
    void invoke(T entity,Session session) throws Exception;
}
