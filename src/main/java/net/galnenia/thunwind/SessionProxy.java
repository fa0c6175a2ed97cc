/*
 * Wraps a RealSession and passes each Session operation straight to it, except close, which does
 * nothing. The proxy keeps no state of its own. The pack state, the cache, the transaction
 * callbacks and the cacheQuery flag all live in the wrapped session. Changes made through the
 * proxy are therefore seen by every other holder of that same RealSession. The wrapped session's
 * lifetime is not tied to the proxy: it stays open until it is closed through its own reference.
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

public class SessionProxy implements Session {
    /**
     * Set once by the constructor and never reassigned; if it is null, every method except close
     * throws NullPointerException on first use.
     */
    private RealSession session;

    /**
     * Package-private, so only classes in this package can wrap a RealSession this way.
     */
    SessionProxy(RealSession session) {
        this.session = session;
    }

    /**
     * Does not forward to the wrapped session, so closing the proxy neither closes nor releases
     * it, and the session stays usable through this proxy and through any other reference.
     */
    public void close() {
    }

    public Connection getConnection() throws PersistenceException {
        return session.getConnection();
    }

    public Dialect getDialect() {
        return session.getDialect();
    }

    /**
     * Changes pack state held by the wrapped session, so the change is visible to every holder of
     * that session, not only to this proxy.
     */
    public void pushPack(String pack) {
        session.pushPack(pack);
    }

    public void popPack() {
        session.popPack();
    }

    public String getPack() {
        return session.getPack();
    }

    public PersistenceManager getManager() {
        return session.getManager();
    }

    /**
     * The transaction is opened on the wrapped session and the proxy keeps no reference to it, so
     * commit or rollback goes through the returned Transaction.
     */
    public Transaction startTransaction() throws PersistenceException {
        return session.startTransaction();
    }

    public Transaction startTransaction(TransactionMode mode, TransactionLevel level) throws PersistenceException {
        return session.startTransaction(mode, level);
    }

    public Transaction startTransaction(TransactionMode mode) throws PersistenceException {
        return session.startTransaction(mode);
    }

    public <T> T get(Class<T> type, Object... keys) throws PersistenceException {
        return session.get(type, keys);
    }

    public <T> T load(Class<T> type, Object... keys) throws PersistenceException {
        return session.load(type, keys);
    }

    public void update(Object obj) throws PersistenceException {
        session.update(obj);
    }

    public boolean save(Object obj) throws PersistenceException {
        return session.save(obj);
    }

    public boolean delete(Class<?> type, Object... keys) throws PersistenceException {
        return session.delete(type, keys);
    }

    public void delete(Object obj) throws PersistenceException {
        session.delete(obj);
    }

    public int delete(Class<?> type, Collection<?> objs) throws PersistenceException {
        return session.delete(type, objs);
    }

    public boolean lock(Class<?> type, Object... keys) throws PersistenceException {
        return session.lock(type, keys);
    }

    public void lock(Object obj) throws PersistenceException {
        session.lock(obj);
    }

    public <T> List<T> query(T condition) throws PersistenceException {
        return session.query(condition);
    }

    public int count(Object condition) throws PersistenceException {
        return session.count(condition);
    }

    public boolean exists(Object condition) throws PersistenceException {
        return session.exists(condition);
    }

    public void clearCache(Class<?> c) {
        session.clearCache(c);
    }

    public void clearCache(Class<?> c, boolean forDelete) {
        session.clearCache(c, forDelete);
    }

    public void clearCache(Class<?> c, Object... keys) throws PersistenceException {
        session.clearCache(c, keys);
    }

    public void clearCache() {
        session.clearCache();
    }

    public boolean inCache(Class<?> c, Object... keys) throws PersistenceException {
        return session.inCache(c, keys);
    }

    public SQLQuery getSQLQuery() {
        return session.getSQLQuery();
    }

    public SQLQuery getSQLQuery(boolean nativeSql) {
        return session.getSQLQuery(nativeSql);
    }

    public OQLQuery getOQLQuery() {
        return session.getOQLQuery();
    }

    public Object getKey(Object obj) throws PersistenceException {
        return session.getKey(obj);
    }

    public void add(Object obj) throws PersistenceException {
        session.add(obj);
    }

    public Object loadField(Object obj, String field) throws PersistenceException {
        return session.loadField(obj, field);
    }

    public <T> T getId(String name, int length, Class<T> c) throws PersistenceException {
        return session.getId(name, length, c);
    }

    public <T> T getSessionVariable(String schema, String name, Class<T> type) throws PersistenceException {
        return session.getSessionVariable(schema, name, type);
    }

    public void setSessionVariable(String schema, String name, Object value) throws PersistenceException {
        session.setSessionVariable(schema, name, value);
    }

    public TableInfo getTableInfo(String name) throws PersistenceException {
        return session.getTableInfo(name);
    }

    /**
     * The registration is held by the wrapped session, not by the proxy, so it outlives the proxy.
     */
    public void afterCommit(Runnable runnable) {
        session.afterCommit(runnable);
    }

    public void afterRollback(Runnable runnable) {
        session.afterRollback(runnable);
    }

    public boolean isCacheQuery() {
        return session.isCacheQuery();
    }

    /**
     * Changes a flag on the wrapped session rather than a proxy-local setting, so later queries
     * from other holders of that session see it too.
     */
    public void setCacheQuery(boolean cacheQuery) {
        session.setCacheQuery(cacheQuery);
    }
}
