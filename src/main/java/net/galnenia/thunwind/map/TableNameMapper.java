/*
 * Picks a table name from an entity table, a template type and the manager.
 */
package net.galnenia.thunwind.map;

import net.galnenia.thunwind.PersistenceManager;

public interface TableNameMapper{
    String getTableName(String entityTable,Class entityTypeForTemplate, PersistenceManager persistenceManager);
}
