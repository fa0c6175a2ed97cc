/*
 * Keeps one JDBC connection, taken from the manager's connection provider, and runs entity
 * inserts, updates, saves, deletes, row locks, query-by-example and lazy field loads on it. A
 * per-session cache maps each entity class to a key-to-bean map, where a null value marks a row
 * deleted in this session. Lazily loaded collections are registered in the same cache under their
 * collection class, and add, update and delete patch those collections in place. Transactions nest
 * through a stack: required_new and not_supported open a fresh connection with newConnection and
 * push the outer transaction, and closeTransaction pops it and restores its connection. After
 * close, openConnection and closeConnection let load0 and loadField reopen a connection for a
 * while, with connectionOpenCount tracking how deeply those calls nest.
 */
package net.galnenia.thunwind;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.transaction.EmptyTransaction;
import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionLevel;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.ComplexValue;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.collection.EntityListCollection;
import net.galnenia.thunwind.collection.LazyCollection;
import net.galnenia.thunwind.collection.LazyObjectProxy;
import net.galnenia.thunwind.collection.MiddleTableCollection;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.ComputeColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.FieldEncryptor;
import net.galnenia.thunwind.map.FieldSerializer;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.storage.ColumnStorage;
import net.galnenia.thunwind.util.ProcedureMeta;
import net.galnenia.thunwind.util.SelectSqlStruct;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * 会话实现类
 *
 */
public class RealSession implements Session {
    public static final int FETCHSIZE = 500;
    private PersistenceManager manager;                                             //持久化管理器
    private ConnectionProvider connectionProvider;
    /**
     * Counts nested openConnection calls made after close, beyond the first one. The first call
     * opens the connection and leaves this at 0, a second call raises it to 1, and the provider is
     * released only when closeConnection finds it back at 0.
     */
    private int connectionOpenCount = 0;
    private PersistenceConnection connection;
    private boolean closed;                                                         //会话是否已经关闭
    /**
     * createThrowable records the stack at construction. closeThrowable records where close ran,
     * and checkClosed attaches it as the cause of "session is closed" errors.
     */
    private Throwable createThrowable, closeThrowable;
    private Deque<String> packs;                                                    //包名堆、提供会话内被访问的包名
    /**
     * Besides entity classes, the keys of this map include EntityListCollection.class and
     * MiddleTableCollection.class. Their inner maps take a collection object as key and a
     * Collection as value, and add, update, delete and clearCache patch those values.
     */
    private Map<Class, Map<Object, Object>> cacheMap;                               //缓存
    private Deque<PersistenceTransaction> transactions;                             //事务设置堆，保存暂停事务
    /**
     * The innermost active transaction. Null means the connection runs with no session
     * transaction; a mode-none entry is only a placeholder pushed so that an autocommit connection
     * can be restored later.
     */
    private PersistenceTransaction transaction;
    private SQLQuery sqlQuery;
    private SQLQuery nativeSqlQuery;
    private OQLQuery oqlQuery;
    private Dialect dialect;
    /**
     * Only stored and reported here. queryCache below is created on first put and keyed by
     * QueryKey.
     */
    private boolean cacheQuery;
    private Map<QueryKey, Object> queryCache;

    /**
     * 新建会话
     *
     * @param manager 会话管理器
     */
    public RealSession(PersistenceManager manager) throws PersistenceException {
        this.manager = manager;
        dialect = manager.getDialect();
        this.connectionProvider = manager.getConnectionProvider();
        try {
            // The connection is wrapped before createThrowable is set. On failure the provider is
            // closed, and the error from that close is swallowed so that the original exception
            // reaches handleException.
            connection = PersistenceConnection.create(connectionProvider.getConnection(), manager);
        } catch (Exception ex) {
            try {
                connectionProvider.close();
            } catch (Throwable ex0) {
                SystemConfig.error(ex);
            }
            PersistenceManager.handleException(ex);
        }
        createThrowable = new Throwable();
    }

    public Throwable getCreateThrowable() {
        return createThrowable;
    }

    @Override
    public boolean isCacheQuery() {
        return cacheQuery;
    }

    @Override
    public void setCacheQuery(boolean cacheQuery) {
        this.cacheQuery = cacheQuery;
    }

    void setQueryCache(QueryKey key, Object object) {
        if(queryCache == null)
            queryCache = new HashMap<>();
        // The map is created on the first put, so a session that never caches queries holds no
        // map.
        queryCache.put(key, object);
    }

    Object getQueryCache(QueryKey key) {
        // Returns null both when nothing was ever cached and when the key is absent, so callers
        // cannot tell a cached null from a miss.
        if(queryCache == null)
            return null;
        return queryCache.get(key);
    }

    @Override
    public void close() throws PersistenceException {
        // A second close does nothing, because closed is set in the finally block below.
        if (!closed) {
            // The loop ends only when this.transaction becomes null. closeTransaction is what pops
            // or clears it as each transaction closes, innermost first.
            while (transaction != null) {
                PersistenceTransaction transaction = this.transaction;
                try {
                    // Failures while closing a transaction are ignored so that the session still
                    // releases its connection.
                    transaction.close();
                } catch (Throwable ex) {
                }
            }
            try {
                if (connectionProvider != null)
                    connectionProvider.close();
            } catch (Exception ex) {
                SystemConfig.error(ex);
                PersistenceManager.handleException(ex);
            } finally {
                connection = null;
                connectionProvider = null;
                manager.closeSession();
                closed = true;
                closeThrowable = new Throwable("session is close here");
            }
            if (packs != null)
                packs.clear();
        }
    }

    @Override
    public Connection getConnection() throws PersistenceException {
        // Throws only when the session is closed and holds no connection. While openConnection has
        // a connection reopened after close, that connection is returned even though closed is
        // true.
        if (connection == null)
            checkClosed();
        return connection;
    }

    /**
     * Acts only after close, because an open session already holds its connection. If no provider
     * is held, a new one is taken and wrapped; otherwise the nesting count is raised.
     */
    void openConnection() throws PersistenceException {
        if (closed) {
            if (connectionProvider == null) {
                connectionProvider = manager.getConnectionProvider();
                try {
                    connection = PersistenceConnection.create(connectionProvider.getConnection(), manager);
                } catch (Exception ex) {
                    try {
                        connectionProvider.close();
                    } catch (Throwable ex0) {
                        SystemConfig.error(ex0);
                    }
                    PersistenceManager.handleException(ex);
                }
            } else
                connectionOpenCount++;
        }
    }

    void closeConnection() {
        // This mirrors openConnection: the provider is closed and released only by the outermost
        // call, when the count is 0, and inner calls just lower the count.
        if (closed && connectionProvider != null)
            if (connectionOpenCount == 0)
                try {
                    connectionProvider.close();
                } catch (Exception ex) {
                    SystemConfig.error(ex);
                } finally {
                    connection = null;
                    connectionProvider = null;
                }
            else
                connectionOpenCount--;
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public Transaction startTransaction() throws PersistenceException {
        return startTransaction(TransactionMode.required, TransactionLevel.defaultLvel);
    }

    @Override
    public Transaction startTransaction(TransactionMode mode) throws PersistenceException {
        return startTransaction(mode, TransactionLevel.defaultLvel);
    }

    @Override
    public Transaction startTransaction(TransactionMode mode, TransactionLevel level) throws PersistenceException {
        // Null arguments fall back to required and the default level. When the dialect does not
        // support transactions, every mode ends in EmptyTransaction.INSTANCE at the bottom.
        if (mode == null)
            mode = TransactionMode.required;
        if (level == null)
            level = TransactionLevel.defaultLvel;
        checkClosed();
        if (dialect.isSupportTransaction())
            if (mode == TransactionMode.required) {
                // Required starts a real transaction only on an autocommit connection with nothing
                // active. If a transaction already manages this connection, or autocommit is off,
                // the caller gets EmptyTransaction.INSTANCE and joins whatever is in force.
                if (transaction == null) {
                    try {
                        if (connection.getAutoCommit()) {
                            transaction = new PersistenceTransaction(this, connection, connectionProvider, mode, level);
                            return transaction;
                        }
                    } catch (SQLException ex) {
                        throw new PersistenceException("start transaction failed", ex);
                    }
                } else if (transaction.getMode() == TransactionMode.not_supported) {
                    PersistenceTransaction tran = new PersistenceTransaction(this, connection, connectionProvider, mode, level);
                    if (transactions == null)
                        transactions = new LinkedList<>();
                    transactions.push(transaction);
                    transaction = tran;
                    return transaction;
                }
            } else if (mode == TransactionMode.required_new) {
                try {
                    // With no transaction on an autocommit connection, a mode-none placeholder
                    // wraps the current connection and provider so closeTransaction can switch
                    // back to them after this new transaction ends.
                    if (transaction == null && connection.getAutoCommit())
                        transaction = new PersistenceTransaction(this, connection, connectionProvider, TransactionMode.none, level);
                } catch (SQLException ex) {
                    throw new PersistenceException("start transaction failed", ex);
                }
                // A fresh connection is needed only when something must be kept aside. If
                // autocommit was off and no transaction existed, the new transaction runs on the
                // current connection.
                if (transaction != null)
                    newConnection();
                try {
                    PersistenceTransaction tran = new PersistenceTransaction(this, connection, connectionProvider, mode, level);
                    if (transaction != null) {
                        if (transactions == null)
                            transactions = new LinkedList<>();
                        transactions.push(transaction);
                    }
                    transaction = tran;
                    return transaction;
                } catch (PersistenceException ex) {
                    // If the transaction cannot be built, the just-opened provider is closed and
                    // the outer connection and provider are put back. A placeholder that was never
                    // pushed is dropped, leaving the session as it was before this call.
                    if (transaction != null) {
                        try {
                            connectionProvider.close();
                        } catch (Throwable ex0) {
                            SystemConfig.error(ex);
                        }
                        connectionProvider = transaction.getConnectionProvider();
                        connection = transaction.getConnection();
                        if (transaction.getMode() == TransactionMode.none)
                            transaction = null;
                    }
                    throw ex;
                }
            } else if (mode == TransactionMode.not_supported) {
                try {
                    // Not_supported also wraps an autocommit connection in a placeholder. It opens
                    // a new connection only when the current transaction is not itself
                    // not_supported; otherwise, or when autocommit is off with nothing active, it
                    // returns EmptyTransaction.INSTANCE.
                    if (transaction == null && connection.getAutoCommit())
                        transaction = new PersistenceTransaction(this, connection, connectionProvider, TransactionMode.none, level);
                } catch (SQLException ex) {
                    throw new PersistenceException("start transaction failed", ex);
                }
                if (transaction != null && transaction.getMode() != TransactionMode.not_supported) {
                    newConnection();
                    PersistenceTransaction tran = new PersistenceTransaction(this, connection, connectionProvider, mode, level);
                    if (transactions == null)
                        transactions = new LinkedList<>();
                    transactions.push(transaction);
                    transaction = tran;
                    return transaction;
                }
            }
        return EmptyTransaction.INSTANCE;
    }

    private void newConnection() throws PersistenceException {
        // The session fields are assigned only after the connection is obtained, so a failure
        // leaves the session on its previous connection while the fresh provider is closed.
        ConnectionProvider connectionProvider = manager.newConnectionProvider();
        try {
            PersistenceConnection connection = PersistenceConnection.create(connectionProvider.getConnection(), manager);
            this.connectionProvider = connectionProvider;
            this.connection = connection;
        } catch (Exception ex) {
            try {
                connectionProvider.close();
            } catch (Throwable ex0) {
                SystemConfig.error(ex);
            }
            PersistenceManager.handleException(ex);
        }
    }

    void closeTransaction(PersistenceTransaction transaction) throws PersistenceException {
        // Transactions must close innermost first; closing any other one is rejected.
        if (this.transaction != transaction)
            throw new PersistenceException("close a transaction which is not the current transaction");
        if (transactions != null)
            while (transactions.size() > 0) {
                this.transaction = transactions.pop();
                if (this.transaction != transaction) {
                    connection = this.transaction.getConnection();
                    connectionProvider = this.transaction.getConnectionProvider();
                    if (this.transaction.getMode() == TransactionMode.none)
                        this.transaction = null;
                    return;
                }
            }
        // Reached when the stack is empty or holds only the closing transaction. The transaction
        // is cleared and the connection left unchanged.
        this.transaction = null;
    }

    @Override
    public <T> T get(Class<T> type, Object... key) throws PersistenceException {
        // The cache is read only if it already exists. A cached null, left by a delete, returns
        // null, so a deleted row reads as missing without a query.
        if (cacheMap != null) {
            Map<Object, ?> cache = cacheMap.get(type);
            if (cache != null) {
                Object tmpKey = wrapKey(key, type);
                if (cache.containsKey(tmpKey))
                    return (T) cache.get(tmpKey);
            }
        }
        // Here key is the varargs array, so checkKey rejects an empty array or any null element
        // before KeyProxy.createObject builds the object.
        checkKey(key, type);
        return KeyProxy.createObject(type, this, key);
    }

    @Override
    public <T> T load(Class<T> type, Object... key) throws PersistenceException {
        // wrapKey turns one key value into itself and several into a ComplexValue. This matches
        // how delete and putCache key the cache, so a cached bean, or a null for a deleted row, is
        // returned without a query.
        Object tmpKey = wrapKey(key, type);
        Map<Object, T> cache = getCache(type);
        if (cache.containsKey(tmpKey))
            return cache.get(tmpKey);
        return load0(type, key);
    }

    private boolean exists(String sql, Object... data) throws PersistenceException {
        // The dialect rewrites the given "from ... where ..." fragment into a query whose first
        // column is an integer, and any nonzero value counts as present.
        String existsSql = dialect.getExistsSql(sql);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(existsSql);
            if (data != null)
                dialect.fillStatement(stmt, manager, data);
            rs = stmt.executeQuery();
            rs.next();
            return rs.getInt(1) != 0;
        } catch (SQLException ex) {
            throw new PersistenceSQLException("execute exists failed:" + sql, existsSql, ex);
        } finally {
            IOUtils.close(rs, stmt);
        }
    }

    private <T> T load0(Class<T> type, Object... key) throws PersistenceException {
        EntityMap<?> entityMap;
        try {
            // A closed session reopens a connection for this load; the finally block releases it
            // through closeConnection.
            openConnection();
            // For a lazy proxy type, key[0] is the proxy itself. Its loaded bean is cached under
            // the proxy as key rather than under an entity key.
            if (LazyObjectProxy.class.isAssignableFrom(type)) {
                LazyObjectProxy proxy = (LazyObjectProxy) key[0];
                T bean = (T) proxy.load();
                putCache(type, proxy, bean);
                return bean;
            }
            entityMap = manager.getEntityMap(type);
            if (entityMap == null)
                return null;
            // The OQL has one unnamed "=:" parameter per key field, filled in order from key. Keys
            // id and ver give "select b from <word> b where b.id=: and b.ver=:".
            StringBuilder buffer = new StringBuilder();
            buffer.append("select b from ");
            buffer.append(PersistenceManager.getClassWord(type));
            buffer.append(" b where ");
            List<String> fName = entityMap.getKeys();
            int n = fName.size();
            for (int i = 0; i < n; i++) {
                if (i > 0)
                    buffer.append(" and ");
                buffer.append("b.");
                buffer.append(fName.get(i));
                buffer.append("=:");
            }
            return getOQLQuery().queryFirst(buffer.toString(),key);
        } finally {
            closeConnection();
        }
    }

    @Override
    public Object getKey(Object bean) throws PersistenceException {
        return manager.getKey(bean);
    }

    @Override
    public void add(Object bean) throws PersistenceException {
        if (bean == null)
            throw new NullPointerException();
        checkClosed();
        Class<?> type = PersistenceManager.getType(bean);
        // initBean runs before getUpdate builds the insert, using mode 0, so the values it sets
        // are written.
        EntityMap entityMap = manager.getEntityMap(type);
        entityMap.initBean(bean, this);
        Transaction transaction = null;
        try {
            UpdateStruct struct = entityMap.getUpdate(bean, 0, this);
            // A transaction is started only when the update struct asks for one. afterAdd runs
            // before commit, so its work commits or rolls back together with the insert.
            if (struct.isTransaction())
                transaction = startTransaction();
            dialect.insert(struct, this);
            entityMap.afterAdd(bean, this);
            if (transaction != null)
                transaction.commit();
        } catch (Throwable ex) {
            // Rollback and close errors are swallowed so that the original failure is what reaches
            // handleException.
            if (transaction != null)
                try {
                    transaction.rollback();
                } catch (Throwable e1) {
                }
            PersistenceManager.handleException(ex);
        } finally {
            if (transaction != null)
                try {
                    transaction.close();
                } catch (Throwable ex) {
                }
        }
        Object key = entityMap.getKey(bean);
        // Removing the key also clears a null left by an earlier delete, which would otherwise
        // make get and load report the new row as missing.
        Map<Object, ?> cache = getCache(type);
        cache.remove(key);
        Map<Object, Object> collectionCache = cacheMap == null ? null : cacheMap.get(EntityListCollection.class);
        if (collectionCache != null) {
            Object proxy = null;
            EntityListCollection currentCollection = EntityListCollection.getCurrentCollection();
            for (Iterator<Map.Entry<Object, Object>> iterator = collectionCache.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Object, Object> entry = iterator.next();
                EntityListCollection collection = (EntityListCollection) entry.getKey();
                // The collection currently being worked on is skipped. accept returning 0 adds a
                // key proxy, built once and shared across collections; returning 2 drops the
                // collection from the cache; any other value leaves it unchanged.
                if (currentCollection != collection && collection.getElementType() == type) {
                    int accept = collection.accept(bean);
                    if (accept == 0) {
                        if (proxy == null)
                            proxy = KeyProxy.createObject(type, this, PersistenceManager.getKeyArray(bean, entityMap));
                        ((Collection) entry.getValue()).add(proxy);
                    } else if (accept == 2)
                        iterator.remove();
                }
            }
        }
        if (bean instanceof ProxyBean)
            ((ProxyBean) bean).clearModifieds$();
    }

    @Override
    public void update(Object bean) throws PersistenceException {
        if (bean == null)
            throw new NullPointerException();
        checkClosed();
        // A proxy is unwrapped so the real bean is written, compared with the cache and placed
        // into collections.
        if (bean instanceof ProxyBean)
            bean = ((ProxyBean) bean).getRealBean$();
        Class<?> type = PersistenceManager.getType(bean);
        EntityMap entityMap = manager.getEntityMap(type);
        // The key is read before beforeUpdate runs, so the cache lookup below uses the key the
        // bean had on entry.
        Object key = entityMap.getKey(bean);
        entityMap.beforeUpdate(bean, this);
        UpdateStruct struct = null;
        Transaction trans = null;
        try {
            // Mode 1 builds the update. A null struct means there is nothing to write: the SQL is
            // skipped but afterUpdate still runs, and the cache and collections are left
            // untouched.
            struct = entityMap.getUpdate(bean, 1, this);
            if (struct != null) {
                if (struct.isTransaction())
                    trans = startTransaction();
                dialect.update(struct, this);
            }
            entityMap.afterUpdate(bean, this);
            if (trans != null)
                trans.commit();
        } catch (Throwable ex) {
            if (trans != null)
                try {
                    trans.rollback();
                } catch (Throwable e1) {
                }
            PersistenceManager.handleException(ex);
        } finally {
            if (trans != null)
                try {
                    trans.close();
                } catch (Throwable ex) {
                }
        }
        if (struct != null) {
            Map<Object, ?> cache = getCache(type);
            Object bean2 = cache.get(key);
            // A different cached instance is evicted because it now holds stale values. The same
            // instance is kept, since it already carries the update.
            if (bean2 != null && bean2 != bean) {
                cache.remove(key);
            }
            Map<Object, Object> collectionCache = cacheMap == null ? null : cacheMap.get(EntityListCollection.class);
            if (collectionCache != null) {
                // When the bean is the cached instance it is added directly. Otherwise a key proxy
                // is created on first need and reused.
                Object proxy = bean2 == bean ? bean : null;
                EntityListCollection currentCollection = EntityListCollection.getCurrentCollection();
                for (Map.Entry<Object, Object> entry : collectionCache.entrySet()) {
                    EntityListCollection collection = (EntityListCollection) entry.getKey();
                    if (currentCollection != collection && collection.getElementType() == type) {
                        int accept = collection.accept(bean);
                        // Unlike add, here accept 0 adds the bean only if the collection lacks it,
                        // and accept 1 removes it because it no longer matches.
                        if (accept == 0) {
                            Collection c = (Collection) entry.getValue();
                            if (!c.contains(bean)) {
                                if (proxy == null)
                                    proxy = KeyProxy.createObject(type, this, PersistenceManager.getKeyArray(bean, entityMap));
                                c.add(proxy);
                            }
                        } else if (accept == 1) {
                            Collection c = (Collection) entry.getValue();
                            c.remove(bean);
                        }
                    }
                }
            }
            if (bean instanceof ProxyBean)
                ((ProxyBean) bean).clearModifieds$();
        }
    }

    @Override
    public boolean save(Object bean) throws PersistenceException {
        if (bean == null)
            throw new NullPointerException();
        checkClosed();
        Class<?> type = PersistenceManager.getType(bean);
        EntityMap<?> entityMap = manager.getEntityMap(type);
        // A bean with no key is inserted and save returns false. Otherwise the return value is
        // true for an update and false for an insert.
        Object key = entityMap.fetchKey(bean);
        if (key == null) {
            add(bean);
            return false;
        }
        checkKey(key, type);
        Map<Object, ?> cache = getCache(type);
        boolean flag;
        // The cache settles the question when it can, with a bean meaning the row exists and null
        // meaning it was deleted. Only a cache miss runs the exists query.
        if (cache.containsKey(key)) {
            flag = cache.get(key) != null;
        } else {
            List<ColumnMap> keyFields = entityMap.getKeyFields();
            int n = keyFields.size();
            StringBuilder buffer = new StringBuilder("from ");
            buffer.append(entityMap.getTable());
            buffer.append(" where ");
            for (int i = 0; i < n; i++) {
                if (i > 0)
                    buffer.append(" and ");
                buffer.append(keyFields.get(i).getColumn());
                buffer.append("=?");
            }
            // A single key is bound as one parameter and a ComplexValue as its parts, in key-field
            // order, matching the "col=?" terms built above.
            Object[] data = key instanceof ComplexValue ? ((ComplexValue) key).getValues() : new Object[]{key};
            flag = exists(buffer.toString(), data);
        }
        if (flag)
            update(bean);
        else
            add(bean);
        return flag;
    }

    private boolean delete(Class<?> type, Object bean, Object... key) throws PersistenceException {
        checkClosed();
        // wrapKey rejects an empty or null-containing key and gives the cache key used afterwards,
        // so the count check below is only reached with non-null values.
        Object tmpKey = wrapKey(key, type);
        EntityMap<?> entityMap = manager.getEntityMap(type);
        List<ColumnMap> keyFields = entityMap.getKeyFields();
        int n = keyFields.size();
        if (key.length != n)
            throw new PersistenceException("count of key value error,type:" + type.getName() + ",key:" + tmpKey);
        // When a bean is given, every column with a storage deletes its externally stored value
        // before the row goes. PersistenceException and runtime exceptions pass through unchanged;
        // others are wrapped.
        if (bean != null) {
            for (MemberMap member : entityMap.getMemberList()) {
                if (member instanceof ColumnMap) {
                    ColumnMap columnMap = (ColumnMap) member;
                    ColumnStorage storage = columnMap.getStorage();
                    if (storage != null)
                        try {
                            storage.delete(bean, columnMap, entityMap, this);
                        } catch (Exception ex) {
                            if (ex instanceof PersistenceException)
                                throw (PersistenceException) ex;
                            if (ex instanceof RuntimeException)
                                throw (RuntimeException) ex;
                            throw new PersistenceException(ex);
                        }
                }
            }
        }
        StringBuilder buffer = new StringBuilder("delete from ");
        buffer.append(entityMap.getTable());
        buffer.append(" where ");
        for (int i = 0; i < n; i++) {
            if (i > 0)
                buffer.append(" and ");
            buffer.append(keyFields.get(i).getColumn());
            buffer.append("=?");
        }
        String sql = buffer.toString();
        PreparedStatement stmt = null;
        boolean result;
        try {
            stmt = connection.prepareStatement(sql);
            dialect.fillStatement(stmt, manager, key);
            result = stmt.executeUpdate() > 0;
        } catch (SQLException ex) {
            throw new PersistenceSQLException("delete entity failed,type:" + type.getName() + ",key:" + tmpKey, sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
        // The cache entry is set to null rather than removed, so load, get, save and inCache treat
        // the row as deleted without querying.
        if (result) {
            Map<Object, ?> cache = getCache(type);
            ((Map) cache).put(tmpKey, null);
            if (cacheMap != null) {
                Map<Object, Object> collectionCache = cacheMap.get(EntityListCollection.class);
                if (collectionCache != null) {
                    EntityListCollection currentCollection = EntityListCollection.getCurrentCollection();
                    for (Map.Entry<Object, Object> entry : collectionCache.entrySet()) {
                        EntityListCollection collection = (EntityListCollection) entry.getKey();
                        if (currentCollection != collection && collection.getElementType() == type) {
                            // Without a bean, an instance is made through the no-arg constructor
                            // with only its key fields set. Collection.remove matches by equals,
                            // so this finds the element only when the entity's equals compares key
                            // fields; the instance is built once and reused.
                            if (bean == null) {
                                try {
                                    bean = type.newInstance();
                                } catch (Exception ex) {
                                    throw new PersistenceException(ex);
                                }
                                int index = 0;
                                for (ColumnMap columnMap : entityMap.getKeyFields())
                                    columnMap.setObject(bean, key[index++]);
                            }
                            ((Collection) entry.getValue()).remove(bean);
                        }
                    }
                }
                // Middle-table collections are patched the same way, but without skipping the
                // current collection.
                collectionCache = cacheMap.get(MiddleTableCollection.class);
                if (collectionCache != null)
                    for (Map.Entry<Object, Object> entry : collectionCache.entrySet()) {
                        MiddleTableCollection collection = (MiddleTableCollection) entry.getKey();
                        if (collection.getElementType() == type) {
                            if (bean == null) {
                                try {
                                    bean = type.newInstance();
                                } catch (Exception ex) {
                                    throw new PersistenceException(ex);
                                }
                                int index = 0;
                                for (ColumnMap columnMap : entityMap.getKeyFields())
                                    columnMap.setObject(bean, key[index++]);
                            }
                            ((Collection) entry.getValue()).remove(bean);
                        }
                    }
            }
        }
        return result;
    }

    @Override
    public boolean delete(Class<?> type, Object... key) throws PersistenceException {
        return delete(type, null, key);
    }

    @Override
    public void delete(Object bean) throws PersistenceException {
        // Deleting a bean passes the bean along, so column storages are cleaned up too, which
        // delete(type, key...) cannot do.
        delete(PersistenceManager.getType(bean), bean, manager.getKeyArray(bean));
    }

    @Override
    public int delete(Class<?> type, Collection<?> keys) throws PersistenceException {
        String sql;
        PreparedStatement stmt;
        EntityMap<?> entityMap = manager.getEntityMap(type);
        List<ColumnMap> keyFields = entityMap.getKeyFields();
        // Entries of keys may be entity instances or key values. ids collects the key of each
        // position, and tmps holds the entity at the same position, or null if it was a key.
        int n = keys.size();
        Object[] ids = new Object[n];
        Object[] tmps = null;
        int result;
        // With a single key field, all keys go into one IN list. For keys [3, a bean with id 7]
        // the SQL is "delete from T where id in (?,?)" with ids [3, 7] and tmps [null, bean].
        if (keyFields.size() == 1) {
            StringBuilder buffer = new StringBuilder("delete from ").append(entityMap.getTable()).append(" where ")
                .append(keyFields.get(0).getColumn()).append(" in (");
            int i = 0;
            for (Object key : keys) {
                if (i > 0)
                    buffer.append(",");
                buffer.append("?");
                if (type.isInstance(key)) {
                    if (tmps == null)
                        tmps = new Object[n];
                    tmps[i] = key;
                    ids[i] = manager.getKey(key);
                } else
                    ids[i] = key;
                i++;
            }
            buffer.append(")");
            sql = buffer.toString();
            stmt = null;
            try {
                stmt = connection.prepareStatement(sql);
                dialect.fillStatement(stmt, manager, ids);
                result = stmt.executeUpdate();
            } catch (SQLException ex) {
                throw new PersistenceSQLException("delete entites failed,type:" + type.getName() + ",keys:" + Arrays.toString(ids), sql, ex);
            } finally {
                IOUtils.close(stmt);
            }
        } else {
            // With several key fields, each key becomes one "(a=? and b=?)" group, and the groups
            // are joined by " or ". Two keys give "(a=? and b=?) or (a=? and b=?)", bound as a1,
            // b1, a2, b2.
            StringBuilder buffer1 = new StringBuilder("(");
            boolean flag = true;
            for (ColumnMap columnMap : keyFields) {
                if (flag)
                    flag = false;
                else
                    buffer1.append(" and ");
                buffer1.append(columnMap.getColumn()).append("=?");
            }
            buffer1.append(")");
            StringBuilder buffer = new StringBuilder("delete from ").append(entityMap.getTable()).append(" where ");
            int i = 0;
            List<Object> args = new ArrayList<>(n * keyFields.size());
            for (Object key : keys) {
                if (i > 0)
                    buffer.append(" or ");
                buffer.append(buffer1);
                if (type.isInstance(key)) {
                    if (tmps == null)
                        tmps = new Object[n];
                    tmps[i] = key;
                    ids[i] = manager.getKey(key);
                    // An entity's key is taken as a ComplexValue, a ComplexValue key is used as
                    // is, and anything else must be an Object[] of the key values in key-field
                    // order.
                    args.addAll(Arrays.asList(((ComplexValue) ids[i]).getValues()));
                } else if (key instanceof ComplexValue) {
                    ids[i] = key;
                    args.addAll(Arrays.asList(((ComplexValue) key).getValues()));
                } else {
                    ids[i] = new ComplexValue<>((Object[]) key);
                    args.addAll(Arrays.asList((Object[]) key));
                }
                i++;
            }
            sql = buffer.toString();
            stmt = null;
            try {
                stmt = connection.prepareStatement(sql);
                dialect.fillStatement(stmt, args, manager);
                result = stmt.executeUpdate();
            } catch (SQLException ex) {
                throw new PersistenceSQLException("delete entites failed,type:" + type.getName() + ",keys:" + Arrays.toString(ids), sql, ex);
            } finally {
                IOUtils.close(stmt);
            }
        }
        // The update count does not tell which rows matched, so once anything was deleted every
        // given key is marked null in the cache and removed from cached collections.
        if (result > 0) {
            Map<Object, ?> cache = getCache(type);
            Object bean;
            Map<Object, Object> collectionCache;
            Map<Object, Object> middleCollectionCache;
            collectionCache = cacheMap == null ? null : cacheMap.get(EntityListCollection.class);
            middleCollectionCache = cacheMap == null ? null : cacheMap.get(MiddleTableCollection.class);
            for (int i = 0; i < n; i++) {
                Object id = ids[i];
                ((Map) cache).put(id, null);
                // The entity passed in is reused. Otherwise one key-only instance is built per
                // key, and that same instance serves both collection passes.
                bean = tmps == null ? null : tmps[i];
                if (collectionCache != null)
                    for (Map.Entry<Object, Object> entry : collectionCache.entrySet()) {
                        EntityListCollection collection = (EntityListCollection) entry.getKey();
                        if (collection.getElementType() == type) {
                            if (bean == null) {
                                try {
                                    bean = type.newInstance();
                                } catch (Exception ex) {
                                    throw new PersistenceException(ex);
                                }
                                if (keyFields.size() == 1)
                                    keyFields.get(0).setObject(bean, id);
                                else {
                                    Object[] keyValues = ((ComplexValue) id).getValues();
                                    int index = 0;
                                    for (ColumnMap columnMap : keyFields)
                                        columnMap.setObject(bean, keyValues[index++]);
                                }
                            }
                            ((Collection) entry.getValue()).remove(bean);
                        }
                    }
                if (middleCollectionCache != null)
                    for (Map.Entry<Object, Object> entry : middleCollectionCache.entrySet()) {
                        MiddleTableCollection collection = (MiddleTableCollection) entry.getKey();
                        if (collection.getElementType() == type) {
                            if (bean == null) {
                                try {
                                    bean = type.newInstance();
                                } catch (Exception ex) {
                                    throw new PersistenceException(ex);
                                }
                                if (keyFields.size() == 1)
                                    keyFields.get(0).setObject(bean, id);
                                else {
                                    Object[] keyValues = ((ComplexValue) id).getValues();
                                    int index = 0;
                                    for (ColumnMap columnMap : keyFields)
                                        columnMap.setObject(bean, keyValues[index++]);
                                }
                            }
                            ((Collection) entry.getValue()).remove(bean);
                        }
                    }
            }
        }
        return result;
    }

    private boolean lock(Class<?> type, Object key, Object... s) throws PersistenceException {
        checkClosed();
        EntityMap<?> entityMap = manager.getEntityMap(type);
        List<ColumnMap> keyFields = entityMap.getKeyFields();
        int n = keyFields.size();
        // s holds the key values in key-field order, and key is used only in error messages.
        if (s.length != n)
            throw new PersistenceException("key value count error,type:" + type.getName() + ",key:" + key);
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = null;
        try {
            // Dialects with a row-lock select lock the row by selecting a constant from it, and
            // the result tells whether the row exists.
            if (dialect.isSupportRowLockSelectSql()) {
                SelectSqlStruct ss = new SelectSqlStruct();
                ss.setSelects(SelectSqlStruct.ONE);
                ss.setFrom(entityMap.getTable());
                StringBuilder buffer = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    if (i > 0)
                        buffer.append(" and ");
                    buffer.append(keyFields.get(i).getColumn());
                    buffer.append("=?");
                }
                ss.setWhere(buffer.toString());
                sql = dialect.getRowLockSql(ss);
                stmt = connection.prepareStatement(sql);
                dialect.fillStatement(stmt, manager, s);
                rs = stmt.executeQuery();
                return rs.next();
            } else {
                // Otherwise the first key column is set to itself, which writes and so locks the
                // row without changing any value. The result is true when a row was updated.
                StringBuilder buffer = new StringBuilder("update ").append(entityMap.getTable()).append(" set ");
                buffer.append(keyFields.get(0).getColumn()).append("=").append(keyFields.get(0).getColumn());
                buffer.append(" where ");
                for (int i = 0; i < n; i++) {
                    if (i > 0)
                        buffer.append(" and ");
                    buffer.append(keyFields.get(i).getColumn());
                    buffer.append("=?");
                }
                stmt = connection.prepareStatement(sql = buffer.toString());
                dialect.fillStatement(stmt, manager, s);
                return stmt.executeUpdate() > 0;
            }
        } catch (SQLException ex) {
            throw new PersistenceSQLException("lock entity failed,type:" + type.getName() + ",key:" + key, sql, ex);
        } finally {
            IOUtils.close(rs, stmt);
        }
    }

    @Override
    public boolean lock(Class<?> type, Object... key) throws PersistenceException {
        // Without transaction support this returns false without touching the database. wrapKey
        // still validates the key and builds the value shown in error messages.
        return dialect.isSupportTransaction() && lock(type, wrapKey(key, type), key);
    }

    @Override
    public void lock(Object bean) throws PersistenceException {
        if (dialect.isSupportTransaction()) {
            Class<?> type = PersistenceManager.getType(bean);
            Object key = manager.getEntityMap(type).getKey(bean);
            // The key is split into its parts for binding, and the lock result is discarded.
            Object[] values = key instanceof ComplexValue ? ((ComplexValue) key).getValues() : new Object[]{key};
            lock(type, key, values);
        }
    }

    @Override
    public <T> List<T> query(T condition) throws PersistenceException {
        Map<String, Object> args = new HashMap<>();
        // getExampleWhere fills args with p0, p1 and so on, and OQLQuery binds them by name.
        return getOQLQuery().query("select b from " + PersistenceManager.getClassWord(PersistenceManager.getType(condition)) + " b" + getExampleWhere(condition, args), args);
    }

    @Override
    public int count(Object condition) throws PersistenceException {
        Map<String, Object> args = new HashMap<>();
        // The count comes back as some Number, so it is narrowed to int.
        return ((Number) getOQLQuery().queryFirst("select count(*) from " + PersistenceManager.getClassWord(PersistenceManager.getType(condition)) + " b" + getExampleWhere(condition, args), args)).intValue();
    }

    @Override
    public boolean exists(Object condition) throws PersistenceException {
        Map<String, Object> args = new HashMap<>();
        // "select 1" gives a row only when one matches; OQLQuery.exists wants a Boolean result.
        return getOQLQuery().queryFirst("select 1 from " + PersistenceManager.getClassWord(PersistenceManager.getType(condition)) + " b" + getExampleWhere(condition, args), args) != null;
    }

    /**
     * The where clause of a query by example: its key values that are set, and the column values
     * it would write in an update (the modified ones of a proxy bean), each compared by column.
     */
    private String getExampleWhere(Object condition, Map<String, Object> args) throws PersistenceException {
        EntityMap<?> entityMap = manager.getEntityMap(PersistenceManager.getType(condition));
        List<KeyValue<Object>> columns = new ArrayList<>();
        for (ColumnMap key : entityMap.getKeyFields()) {
            // Unset key fields are skipped, so an unsaved condition filters only on the values it
            // carries.
            Object value = key.get(condition);
            if (value != null)
                columns.add(new KeyValue<>(key.getColumn(), value));
        }
        // Mode 2 produces the columns that make up the example; a null struct adds none.
        UpdateStruct struct = entityMap.getUpdate(condition, 2, this);
        if (struct != null)
            columns.addAll(struct.getColumns());
        StringBuilder buffer = new StringBuilder();
        for (KeyValue<Object> column : columns) {
            // As in OQLQuery.update(bean, ...), only base-type values take part.
            if (DataConvert.isBaseType(column.getValue())) {
                // Parameters are named from the running size of args, so the first becomes p0 and
                // opens the clause. Key id=5 plus a modified name "x" give " where b.[id]=:p0 and
                // b.[name]=:p1", and with no usable values the query has no where clause.
                String name = "p" + args.size();
                args.put(name, column.getValue());
                buffer.append(args.size() == 1 ? " where " : " and ");
                buffer.append("b.[").append(column.getKey()).append("]=:").append(name);
            }
        }
        return buffer.toString();
    }

    private void checkClosed() throws PersistenceException {
        if (closed)
            throw new PersistenceException("session is closed", closeThrowable);
    }

    @Override
    public Dialect getDialect() {
        return dialect;
    }

    @Override
    public void pushPack(String pack) {
        if (packs == null)
            packs = new LinkedList<>();
        packs.push(pack);
    }

    @Override
    public void popPack() {
        // Calls must pair with pushPack. Popping before any push fails on the null deque, and
        // popping an empty one throws NoSuchElementException.
        packs.pop();
    }

    @Override
    public String getPack() {
        // The innermost pushed package, or null when none was pushed.
        return (packs == null || packs.isEmpty()) ? null : packs.peek();
    }

    @Override
    public PersistenceManager getManager() {
        return manager;
    }

    /**
     * Both cache levels are created on demand, and the returned map is the live one, so writes to
     * it change the session cache.
     */
    private <T> Map<Object, T> getCache(Class<T> type) {
        if (cacheMap == null)
            cacheMap = new HashMap<>();
        Map<Object, Object> r = cacheMap.get(type);
        if (r == null) {
            r = new HashMap<>();
            cacheMap.put(type, r);
        }
        return (Map<Object, T>) r;
    }

    @Override
    public boolean inCache(Class<?> type, Object... key) throws PersistenceException {
        if (cacheMap == null)
            return false;
        Map<Object, ?> cache = cacheMap.get(type);
        // containsKey is also true for keys marked deleted, whose value is null.
        return cache != null && cache.containsKey(wrapKey(key, type));
    }

    public <T> void putCache(Class<T> type, T obj) throws PersistenceException {
        // The entry is keyed by the entity map's key for the object, the same form that wrapKey
        // produces for load and get.
        getCache(type).put(manager.getEntityMap(type).getKey(obj), obj);
    }

    public <T> void putCache(Class<T> type, Object key, Object obj) throws PersistenceException {
        // The raw key is stored as given. load0 uses this with a lazy proxy as key.
        getCache(type).put(key, (T) obj);
    }

    @Override
    public void clearCache(Class<?> type) {
        clearCache(type, false);
    }

    @Override
    public void clearCache(Class<?> type, boolean emptyExcept) {
        if (cacheMap != null) {
            Map<Object, Object> cache = cacheMap.get(type);
            if (cache != null) {
                // Only non-null entries are removed, so deletion markers survive and deleted rows
                // still read as missing.
                for (Iterator<Map.Entry<Object, Object>> iterator = cache.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry entry = iterator.next();
                    if (entry.getValue() != null)
                        iterator.remove();
                }
            }
            clearCollection(EntityListCollection.class, type, emptyExcept);
            clearCollection(MiddleTableCollection.class, type, emptyExcept);
        }
    }

    private void clearCollection(Class<? extends LazyCollection> collectionType, Class type, boolean emptyExcept) {
        Map<Object, Object> collectionCache = cacheMap.get(collectionType);
        if (collectionCache != null)
            for (Iterator<Map.Entry<Object, Object>> iterator = collectionCache.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry entry = iterator.next();
                LazyCollection collection = (LazyCollection) entry.getKey();
                // Collections of the given element type are dropped. When emptyExcept is true,
                // non-empty ones are kept and only empty ones are removed.
                if (collection.getElementType() == type) {
                    if (emptyExcept && !((Collection) entry.getValue()).isEmpty())
                        continue;
                    iterator.remove();
                }
            }
    }

    @Override
    public void clearCache(Class<?> type, Object... key) throws PersistenceException {
        if (cacheMap != null) {
            Map cache = cacheMap.get(type);
            if (cache != null) {
                // Removes the entry whether it holds a bean or a deletion marker, so the next load
                // queries the database.
                cache.remove(wrapKey(key, type));
            }
        }
    }

    @Override
    public void clearCache() {
        // Clears entity entries, deletion markers and collection registrations alike.
        if (cacheMap != null)
            cacheMap.clear();
    }

    public Map<Class, Map<Object, Object>> getCacheMap() {
        // The field itself is returned, null before anything was cached.
        return cacheMap;
    }

    private static Object wrapKey(Object[] key, Class type) throws PersistenceException {
        if (key.length == 0) {
            String msg = "key connot be empty";
            if (type != null)
                msg += ",type:" + type.getName();
            throw new PersistenceException(msg);
        }
        // A key of (1) gives 1 and a key of (1, "a") gives a ComplexValue of both. Null elements
        // are rejected only when a type is given.
        Object tmpKey = key.length == 1 ? key[0] : new ComplexValue<>(key);
        if (type != null) {
            for (Object k : key) {
                if (k == null)
                    throw new PersistenceException("key connot be null,type:" + type.getName() + ",key:" + tmpKey);
            }
        }
        return tmpKey;
    }

    /**
     * Accepts a plain value, a ComplexValue or an Object[]. It rejects null, an empty array, and
     * null parts in either composite form.
     */
    private static void checkKey(Object key, Class type) throws PersistenceException {
        if (key == null) {
            String msg = "key connot be empty";
            if (type != null)
                msg += ",type:" + type.getName();
            throw new PersistenceException(msg);
        }
        if (key instanceof ComplexValue)
            for (Object k : ((ComplexValue) key).getValues())
                if (k == null)
                    throw new PersistenceException("key connot be null,type:" + type.getName() + ",key:" + key);
        if (key instanceof Object[]) {
            Object[] objs = (Object[]) key;
            if (objs.length == 0) {
                String msg = "key connot be empty";
                if (type != null)
                    msg += ",type:" + type.getName();
                throw new PersistenceException(msg);
            }
            if (type != null)
                for (Object k : objs) {
                    if (k == null)
                        throw new PersistenceException("key connot be null,type:" + type.getName());
                }
        }
    }

    @Override
    public SQLQuery getSQLQuery() {
        return getSQLQuery(manager.isNativeSql());
    }

    @Override
    public SQLQuery getSQLQuery(boolean isNativeSql) {
        // Native and non-native SQL each have one query object per session, created on first use.
        // The no-argument form chooses by the manager's isNativeSql setting.
        if (isNativeSql) {
            if (nativeSqlQuery == null)
                nativeSqlQuery = new SQLQuery(this, isNativeSql);
            return nativeSqlQuery;
        } else {
            if (sqlQuery == null)
                sqlQuery = new SQLQuery(this, false);
            return sqlQuery;
        }
    }

    @Override
    public OQLQuery getOQLQuery() {
        if (oqlQuery == null)
            oqlQuery = new OQLQuery(this);
        return oqlQuery;
    }

    @Override
    public Object loadField(Object bean, String fName) throws PersistenceException {
        Class<?> type = PersistenceManager.getType(bean);
        EntityMap<?> entityMap = manager.getEntityMap(type);
        MemberMap memberMap = entityMap.getMember(fName);
        if (memberMap instanceof ColumnMap) {
            Object object = null;
            ColumnMap columnMap = (ColumnMap) memberMap;
            ColumnStorage storage = columnMap.getStorage();
            // A column with a storage is first loaded from that storage. Only a null result falls
            // through to reading the column from the table.
            if (storage != null)
                try {
                    object = storage.load(bean, columnMap, entityMap, this);
                } catch (Exception ex) {
                    if (ex instanceof PersistenceException)
                        throw (PersistenceException) ex;
                    if (ex instanceof RuntimeException)
                        throw (RuntimeException) ex;
                    throw new PersistenceException(ex);
                }
            FieldSerializer serializer = columnMap.getSerializer();
            FieldEncryptor encryptor = columnMap.getEncryptor();
            String sql = null;
            if (object == null) {
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    openConnection();
                    // Column, table and key names are passed through the dialect's warpKeyWord,
                    // giving "select <col> from <table> where <k1>=? and <k2>=?", with the key
                    // values bound from the bean in key-field order.
                    String columnName = dialect.warpKeyWord(columnMap.getColumn(), manager, connection);
                    String tableName = dialect.warpKeyWord(entityMap.getTable(), manager, connection);
                    StringBuilder buffer = new StringBuilder("select ").append(columnName).append(" from ").append(tableName).append(" where ");
                    List<ColumnMap> list = entityMap.getKeyFields();
                    boolean flag = true;
                    for (ColumnMap cm : list) {
                        if (flag)
                            flag = false;
                        else
                            buffer.append(" and ");
                        String keyName = dialect.warpKeyWord(cm.getColumn(), manager, connection);
                        buffer.append(keyName).append("=?");
                    }
                    sql = buffer.toString();
                    stmt = connection.prepareStatement(sql);
                    int index = 0;
                    for (ColumnMap cm : list) {
                        dialect.fillStatement(stmt, ++index, cm.get(bean), manager);
                    }
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        // With a serializer, the stored form is read as the serialize type and
                        // parsed into the field's generic type further down.
                        Class ftype = memberMap.getType();
                        if (serializer != null)
                            ftype = columnMap.getSerializeType();
                        object = dialect.getValue(rs, 1, ftype, manager);
                    } else
                        throw new PersistenceException("bean does not exist " + entityMap.getType().getName() + ":" + entityMap.getKey(bean));
                } catch (SQLException ex) {
                    // A SQL failure is reported only when the column has no storage. With a
                    // storage it is ignored and the field loads as null.
                    if (storage == null) {
                        if (sql != null)
                            throw new PersistenceSQLException("lazy load field " + fName + " for " + entityMap.getType().getName() + " failed", sql, ex);
                        throw new PersistenceException("lazy load field " + fName + " for " + entityMap.getType().getName() + " failed", ex);
                    }
                } finally {
                    IOUtils.close(rs, stmt);
                    closeConnection();
                }
            } else if (Null.isNull(object))
                object = null;
            if (object != null) {
                // Parsing comes before decryption, so only a String result is decrypted. A null
                // from decrypt keeps the value as it was.
                if (serializer != null)
                    try {
                        object = serializer.parse(object, memberMap.getProperty().getGType());
                    } catch (Exception ex) {
                        throw new PersistenceException("lazy load field " + fName + " for " + entityMap.getType().getName() + " failed", ex);
                    }
                if (encryptor != null && object instanceof String)
                    try {
                        String temp = encryptor.decrypt((String) object);
                        if (temp != null)
                            object = temp;
                    } catch (Exception ex) {
                        throw new PersistenceException("decrypt field " + fName + " for " + entityMap.getType().getName() + " failed：" + object, ex);
                    }
            }
            return object;
        }
        if (memberMap instanceof ComputeColumnMap) {
            try {
                openConnection();
                Class ftype = memberMap.getType();
                // Computed columns of base, LOB or AdvancedEnum type are read as a single OQL
                // select, with one unnamed key parameter per key field bound from the bean.
                if (DataConvert.isBaseType(ftype) || ColumnMap.isLob(ftype) || AdvancedEnum.class.isAssignableFrom(ftype)) {
                    StringBuilder buffer = new StringBuilder("select ").append(((ComputeColumnMap) memberMap).getOql()).append(" from ").append(PersistenceManager.getClassWord(entityMap.getType())).append(" this where ");
                    boolean first = true;
                    for (String key : entityMap.getKeys()) {
                        if (first)
                            first = false;
                        else
                            buffer.append(" and ");
                        buffer.append("this.").append(key).append("=:");
                    }
                    return getOQLQuery().queryFirst(buffer.toString(), memberMap.getType(), entityMap.getKeyArray(bean));
                } else {
                    // Other types run the computed OQL after a "with <class word>" prefix.
                    // Collection types go through queryCollection and everything else through
                    // queryFirst.
                    String oql = "with " + PersistenceManager.getClassWord(type) + " " + ((ComputeColumnMap) memberMap).getOql();
                    Object[] args = entityMap.getKeyArray(bean);
                    if (Collection.class.isAssignableFrom(ftype))
                        return getOQLQuery().queryCollection(oql, ftype, args);
                    else
                        return getOQLQuery().queryFirst(oql, ftype, args);
                }
            } finally {
                closeConnection();
            }
        }
        // Reached for members that are neither kind, and also when no member has that name.
        throw new PersistenceException(type.getName() + "." + fName + " not a column");
    }

    @Override
    public <T> T getId(String name, int length, Class<T> type) throws PersistenceException {
        // The first two arguments to the id generator are passed as null here.
        return manager.getIdGenerator().getId(null, null, name, length, type, this);
    }

    public ProcedureMeta getProcedureMeta(String name) throws PersistenceException {
        return manager.getProcedureMeta(name, this);
    }

    public <T> T createObject(Class<T> type) throws Exception {
        EntityFactory factory = manager.getEntityFactory();
        // The manager's entity factory builds the object when one is set; otherwise the no-arg
        // constructor is used.
        return factory == null ? type.newInstance() : factory.createObject(type, this);
    }

    @Override
    public void setSessionVariable(String schema, String name, Object value) throws PersistenceException {
        dialect.setSessionVariable(this, schema, name, value);
    }

    @Override
    public <T> T getSessionVariable(String schema, String name, Class<T> valueType) throws PersistenceException {
        return dialect.getSessionVariable(this, schema, name, valueType);
    }

    @Override
    public TableInfo getTableInfo(String table) throws PersistenceException {
        // getConnection fails on a closed session, so table info needs the session open or a
        // connection reopened.
        return getDialect().getTableInfo(table, getConnection());
    }

    @Override
    public void afterCommit(Runnable runnable) {
        // With no transaction active the runnable is not registered and never runs.
        if(transaction != null)
            transaction.addAfterCommit(runnable);
    }

    @Override
    public void afterRollback(Runnable runnable) {
        if(transaction != null)
            transaction.addAfterRollback(runnable);
    }
}
