/*
 * Keeps a lazy collection of simple values in step with a side table whose rows pair an owner key
 * (value, bound to joinColumn) with one element. Reads, counts and existence checks go straight to
 * SQL with the owner key as the first ":" positional parameter. add and delete write to the table
 * and, once the real collection is loaded, repeat the change in memory. The static load fills the
 * session cache for many owners at once, keyed by the collection itself, which is why equals and
 * hashCode use only table, columns and owner key.
 */
package net.galnenia.thunwind.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;

/**
 * Lazy collection of simple values kept in a side table, one row (join column, value column) per
 * element. A value is stored once per owner.
 */
public class ValueCollectionCollection<E> extends LazyCollection<E> {
    private final String table;
    private final String joinColumn;
    private final String valueColumn;
    /**
     * The owner key bound to joinColumn in every statement.
     */
    private final Object value;
    /**
     * False by default, so add first checks for an existing row.
     */
    private boolean create;

    /**
     * valueType becomes the element type that loaded values are converted to.
     */
    public ValueCollectionCollection(String table, String joinColumn, String valueColumn, Class<E> valueType, Object value,
                                     Class<? extends Collection> collectionType, Session session) {
        super(valueType, collectionType, session);
        this.table = table;
        this.joinColumn = joinColumn;
        this.valueColumn = valueColumn;
        this.value = value;
    }

    /**
     * In create mode add inserts without checking whether the value is already stored, which is
     * right for a collection written for a new owner or after clear.
     */
    public void setCreate(boolean create) {
        this.create = create;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<E> load() throws PersistenceException {
        // The positional ":" is bound to the owner key; the list is then copied into a new
        // collection of the configured type.
        List<E> values = session.getSQLQuery(true).query("select " + valueColumn + " from " + table + " where " + joinColumn + "=:",
                elementType, value);
        Collection<E> result = OQLQuery.createCollection(collectionType);
        result.addAll(values);
        return result;
    }

    @Override
    protected int getCount() throws PersistenceException {
        return session.getSQLQuery(true).queryFirst("select count(1) from " + table + " where " + joinColumn + "=:", Integer.class, value);
    }

    @Override
    protected boolean exists() throws PersistenceException {
        return session.getSQLQuery(true).exists(session.getDialect().getExistsSql("from " + table + " where " + joinColumn + "=:"), value);
    }

    @Override
    protected boolean exists(Object o) throws PersistenceException {
        return session.getSQLQuery(true).exists(
                session.getDialect().getExistsSql("from " + table + " where " + joinColumn + "=: and " + valueColumn + "=:"), value, o);
    }

    @Override
    public boolean add(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        // Outside create mode this keeps a second row for the same value from being written.
        if (!create && contains(e)) {
            return false;
        }
        try {
            session.getSQLQuery(true).update("insert into " + table + "(" + joinColumn + "," + valueColumn + ") values(:,:)", value, e);
        } catch (PersistenceException ex) {
            // Collection.add cannot throw a checked exception, so the failure is wrapped.
            throw new PersistenceRuntimeException(ex);
        }
        // An unloaded collection will read the new row when it loads, so only a loaded one is
        // updated here.
        if (isLoaded()) {
            getRealCollection().add(e);
        }
        return true;
    }

    @Override
    protected boolean delete(Object o) throws PersistenceException {
        // add rejects null, so no row can hold it and there is nothing to delete.
        if (o == null) {
            return false;
        }
        return session.getSQLQuery(true).update("delete from " + table + " where " + joinColumn + "=: and " + valueColumn + "=:",
                value, o) > 0;
    }

    @Override
    protected void deleteAll() throws PersistenceException {
        session.getSQLQuery(true).update("delete from " + table + " where " + joinColumn + "=:", value);
    }

    /**
     * Loads the values of many collections with one query per 500 owners. The collections are
     * expected to share table, columns and types; those already loaded are skipped, and owners
     * without rows get an empty collection.
     */
    @SuppressWarnings("unchecked")
    public static void load(List<ValueCollectionCollection> collections, RealSession session) throws PersistenceException {
        List<ValueCollectionCollection> batch = new ArrayList<>();
        for (ValueCollectionCollection collection : collections) {
            // Owners whose values are already cached need no query.
            if (session.inCache(ValueCollectionCollection.class, collection)) {
                continue;
            }
            batch.add(collection);
            // Batches are flushed at 500. For example, 1200 uncached collections give queries of
            // 500, 500 and 200.
            if (batch.size() == 500) {
                load0(batch, session);
                batch = new ArrayList<>();
            }
        }
        if (!batch.isEmpty()) {
            load0(batch, session);
        }
    }

    @SuppressWarnings("unchecked")
    private static void load0(List<ValueCollectionCollection> collections, RealSession session) throws PersistenceException {
        ValueCollectionCollection first = collections.get(0);
        // Keys read from the rows are converted to the class of the first owner key, so HashMap
        // lookups match the stored keys even when the driver returns another type.
        Class idType = first.value.getClass();
        Map<Object, Collection> results = new HashMap<>();
        List<Object> ids = new ArrayList<>(collections.size());
        for (ValueCollectionCollection collection : collections) {
            ids.add(collection.value);
            // Each owner gets its empty collection before the query, so owners without rows still
            // cache an empty result. Owners with equal keys share one collection.
            results.put(collection.value, OQLQuery.createCollection(collection.collectionType));
        }
        SQLQuery query = session.getSQLQuery(true);
        // One "in" query for the whole batch, bound to the list of owner keys.
        List<Object[]> rows = query.query("select " + first.joinColumn + "," + first.valueColumn + " from " + first.table + " where "
                + first.joinColumn + " in :", Object[].class, ids);
        for (Object[] row : rows) {
            Collection result = results.get(DataConvert.convertType(idType, row[0]));
            // Rows whose key matches no requested owner are dropped.
            if (result != null) {
                result.add(DataConvert.convertType(first.elementType, row[1]));
            }
        }
        for (ValueCollectionCollection collection : collections) {
            // Caching under the proxy makes the next access to that collection use these values
            // without another query.
            session.putCache(ValueCollectionCollection.class, collection, results.get(collection.value));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }
        ValueCollectionCollection that = (ValueCollectionCollection) o;
        return table.equals(that.table) && joinColumn.equals(that.joinColumn) && valueColumn.equals(that.valueColumn)
                && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // joinColumn is left out of the hash, but equal objects still hash alike because equals
        // compares it as well.
        int result = super.hashCode();
        result = 31 * result + table.hashCode();
        result = 31 * result + valueColumn.hashCode();
        result = 31 * result + (value == null ? 0 : value.hashCode());
        return result;
    }
}
