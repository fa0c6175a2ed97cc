/*
 * The contract of a persistence session. It covers connection and dialect access, starting
 * transactions, and entity get, load, add, update, save, delete, lock and query by id or example.
 * It also covers cache clearing, SQL and OQL query objects, lazy field loading, id lookup by scope
 * and session variables. Here sessions come from PersistenceManager.getSession or currentSession.
 * PersistenceSQLExecutor opens one per query and closes it in a finally block, and
 * PersistenceTransactionManager closes only a session it opened itself.
 */
package net.galnenia.thunwind;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionLevel;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * 会话
 */
public interface Session {

    /**
     * A session obtained with getSession must be closed by its caller, as PersistenceSQLExecutor
     * does in a finally block.
     */
    void close() throws PersistenceException;

    Connection getConnection() throws PersistenceException;

    Dialect getDialect();

    PersistenceManager getManager();

    void pushPack(String pack);

    void popPack();

    String getPack();

    /**
     * PersistenceTransactionManager calls this form with the mode and level from its transaction
     * define.
     */
    Transaction startTransaction(TransactionMode transactionMode, TransactionLevel transactionLevel) throws PersistenceException;

    Transaction startTransaction(TransactionMode mode) throws PersistenceException;

    Transaction startTransaction() throws PersistenceException;

    <T> T get(Class<T> clz, Object... ids) throws PersistenceException;

    <T> T load(Class<T> clz, Object... ids) throws PersistenceException;

    boolean inCache(Class<?> clz, Object... ids) throws PersistenceException;

    Object getKey(Object obj) throws PersistenceException;

    void add(Object obj) throws PersistenceException;

    void update(Object obj) throws PersistenceException;

    boolean save(Object obj) throws PersistenceException;

    boolean delete(Class<?> clz, Object... ids) throws PersistenceException;

    void delete(Object obj) throws PersistenceException;

    int delete(Class<?> clz, Collection<?> objs) throws PersistenceException;

    boolean lock(Class<?> clz, Object... ids) throws PersistenceException;

    void lock(Object obj) throws PersistenceException;

    <T> List<T> query(T example) throws PersistenceException;

    int count(Object obj) throws PersistenceException;

    boolean exists(Object obj) throws PersistenceException;

    void clearCache(Class<?> type);

    void clearCache(Class<?> type, boolean clearQuery);

    void clearCache(Class<?> type, Object... ids) throws PersistenceException;

    void clearCache();

    SQLQuery getSQLQuery();

    SQLQuery getSQLQuery(boolean create);

    OQLQuery getOQLQuery();

    Object loadField(Object realBean, String fieldName) throws PersistenceException;

    <T> T getId(String scope, int cache, Class<T> clazz) throws PersistenceException;

    void setSessionVariable(String scope, String var, Object value) throws PersistenceException;

    <T> T getSessionVariable(String scope, String key, Class<T> clazz) throws PersistenceException;

    TableInfo getTableInfo(String typeName) throws PersistenceException;

    void afterCommit(Runnable afterCommitHandler);

    void afterRollback(Runnable afterRollbackHandler);

    boolean isCacheQuery();
    void setCacheQuery(boolean cacheQuery);
}
