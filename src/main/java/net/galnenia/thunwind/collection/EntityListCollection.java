/*
 * Lazily loaded collection of entities of one type, selected by equality on one or more columns
 * held as parallel columns and values arrays. Count, existence, bulk delete and id queries are
 * built as SQL on the mapped table, with one "=:" placeholder per column filled from values. Load
 * builds an OQL query with optional ordering. Add and delete go through the session while the
 * collection is published in a thread-local. A static batch loader fills many collections with one
 * query per 500 first-column values and caches the results in the session, keyed by this class's
 * equality.
 */
package net.galnenia.thunwind.collection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.ComplexValue;
import net.galnenia.thunwind.KeyProxy;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.ToOneMap;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;

public class EntityListCollection<E> extends EntityLazyCollection<E> {
    // 标记columnMaps尚未解析
    private static final ColumnMap[] EMPTY = new ColumnMap[0];
    /**
     * Holds the collection whose add or delete is currently calling the session on this thread, so
     * code running inside those calls can read it through getCurrentCollection.
     */
    private static final ThreadLocal<EntityListCollection> LOCAL = new ThreadLocal<>();
    /**
     * Condition column names, joined with "and" in every query; getColumn and the batch loader use
     * only the first one.
     */
    private String[] columns;
    /**
     * Required values, parallel to columns: values[i] is compared with, or written to, columns[i].
     */
    private Object[] values;
    /**
     * Stays EMPTY until first resolved, then becomes either one ColumnMap per column or null when
     * some column has no ColumnMap, which sends callers to the SQL paths.
     */
    private ColumnMap[] columnMaps = EMPTY;
    /**
     * Optional many-to-one property, set on added elements and checked first by accept; the
     * single-column constructor leaves it null.
     */
    private ToOneMap toOneMap;
    /**
     * Sort fields used by load, addAll and the batch loader; null or empty means no order by
     * clause.
     */
    List<Order> orders;

    public EntityListCollection(
            Class<E> memberType,
            String[] columns,
            Object[] values,
            Class<? extends Collection> collectionType,
            ToOneMap toOneMap,
            List<Order> orders,
            Session session) {
        super(memberType, collectionType, session);
        this.columns = columns;
        this.values = values;
        this.toOneMap = toOneMap;
        this.orders = orders;
    }

    /**
     * 单个列条件的构造方法
     */
    public EntityListCollection(
            Class<E> memberType,
            String column,
            Object value,
            Class<? extends Collection> collectionType,
            List<Order> orders,
            Session session) {
        super(memberType, collectionType, session);
        // Wraps the single condition in one-element arrays so every other method treats it like
        // the general case.
        this.columns = new String[] {column};
        this.values = new Object[] {value};
        this.orders = orders;
    }


    @Override
    protected int getCount() throws PersistenceException {
        EntityMap<?> entityMap = session.getManager().getEntityMap(elementType);
        // For columns {a, b} this builds "select count(1) from T where a=: and b=:" and reads the
        // first result as an Integer.
        StringBuilder buffer = new StringBuilder("select count(1)").append(" from ").append(entityMap.getTable()).append(" where ");
        boolean first = true;
        for (String column : columns) {
            if (first) {
                first = false;
            } else {
                buffer.append(" and ");
            }
            buffer.append(column).append("=:");
        }
        return session.getSQLQuery(true).queryFirst(buffer.toString(), Integer.class, values);
    }

    @Override
    protected boolean exists() throws PersistenceException {
        EntityMap<?> entityMap = session.getManager().getEntityMap(elementType);
        // Only the from/where part is built here; the dialect's getExistsSql wraps it into its own
        // existence query, run with the condition values.
        StringBuilder buffer = new StringBuilder("from ").append(entityMap.getTable()).append(" where ");
        boolean first = true;
        for (String column : columns) {
            if (first) {
                first = false;
            } else {
                buffer.append(" and ");
            }
            buffer.append(column).append("=:");
        }
        return session.getSQLQuery(true).exists(session.getDialect().getExistsSql(buffer.toString()), values);
    }

    private ColumnMap[] getColumnMaps() throws PersistenceException {
        // Resolves only once: the null stored on failure never equals EMPTY, so a failed lookup is
        // not retried either.
        if (columnMaps == EMPTY) {
            EntityMap<?> entityMap = session.getManager().getEntityMap(elementType);
            for (int i = 0; i < columns.length; i++) {
                ColumnMap columnMap = entityMap.getMember(columns[i], ColumnMap.class);
                // One unmapped column discards the whole array, because a partial set of maps
                // cannot judge an element in memory.
                if (columnMap == null) {
                    columnMaps = null;
                    break;
                }
                if (i == 0) {
                    columnMaps = new ColumnMap[columns.length];
                }
                columnMaps[i] = columnMap;
            }
        }
        return columnMaps;
    }

    @Override
    protected boolean exists(Object o) throws PersistenceException {
        // With every column mapped, membership is decided in memory: o belongs only if each
        // property is non-null and equals its condition value.
        ColumnMap[] columnMaps = getColumnMaps();
        if (columnMaps != null) {
            for (int i = 0; i < columns.length; i++) {
                Object value = columnMaps[i].get(o);
                if (value == null || !value.equals(values[i])) {
                    return false;
                }
            }
            return true;
        } else {
            // Otherwise the database is asked whether a row exists with both the condition values
            // and o's primary key.
            EntityMap<?> entityMap = session.getManager().getEntityMap(elementType);
            StringBuilder buffer = new StringBuilder("from ").append(entityMap.getTable()).append(" where ");
            List<ColumnMap> keyFields = entityMap.getKeyFields();
            int n = keyFields.size();
            // args holds the condition values first and the key parts after them, matching the
            // placeholder order built below.
            Object[] args = new Object[columns.length + n];
            System.arraycopy(values, 0, args, 0, columns.length);
            for (String column : columns) {
                // Each condition gets a trailing " and " because the key conditions always follow;
                // for columns {a} and key {id} the text is "from T where a=: and id=:".
                buffer.append(column).append("=: and ");
            }
            for (int i = 0; i < n; i++) {
                ColumnMap keyField = keyFields.get(i);
                if (i > 0) {
                    buffer.append(" and ");
                }
                buffer.append(keyField.getColumn()).append("=:");
            }
            Object key = session.getKey(o);
            // A single-column key is used as is, while a composite key is a ComplexValue whose
            // first n values fill the remaining slots.
            if (n == 1) {
                args[columns.length] = key;
            } else {
                System.arraycopy(((ComplexValue) key).getValues(), 0, args, columns.length, n);
            }
            return session.getSQLQuery(true).exists(session.getDialect().getExistsSql(buffer.toString()), args);
        }
    }

    @Override
    public boolean add(E e) {
        if (!elementType.isInstance(e)) {
            throw new ClassCastException("cannot cast " + e.getClass().getName() + " to " + elementType.getName());
        }
        try {
            EntityMap<?> entityMap = session.getManager().getEntityMap(elementType);
            Map<String, Object> updateValues = null;
            // Condition columns that have a property are written onto the element before saving;
            // the rest go into updateValues and are written by a separate SQL update after the
            // save.
            for (int i = 0; i < columns.length; i++) {
                ColumnMap columnMap = entityMap.getMember(columns[i], ColumnMap.class);
                if (columnMap != null) {
                    columnMap.set(e, values[i]);
                } else {
                    if (updateValues == null) {
                        updateValues = new HashMap<>();
                    }
                    updateValues.put(columns[i], values[i]);
                }
            }
            if (toOneMap != null) {
                // The condition values are treated as the referenced entity's key, as accept also
                // assumes when it compares them with getKeyArray.
                toOneMap.set(e, KeyProxy.createObject(toOneMap.getType(), session, values));
            }
            // Publishes this collection for the duration of save; the finally block clears it even
            // when save throws, so no stale collection stays on the thread.
            LOCAL.set(this);
            try {
                session.save(e);
            } finally {
                LOCAL.remove();
            }
            // The update runs after save so the row already exists; for a single key {id} its
            // where clause is just "id=:" with the saved element's key as the argument.
            if(updateValues != null){
                StringBuilder buffer = new StringBuilder();
                List<ColumnMap> keyFields = entityMap.getKeyFields();
                int n = keyFields.size();
                Object[] args = n == 1 ? new Object[]{session.getKey(e)} : ((ComplexValue) session.getKey(e)).getValues();
                for (int i = 0; i < n; i++) {
                    if (i > 0) {
                        buffer.append(" and ");
                    }
                    ColumnMap keyField = keyFields.get(i);
                    buffer.append(keyField.getColumn()).append("=:");
                }
                session.getSQLQuery(true).update(entityMap.getTable(), buffer.toString(), updateValues, args);
            }
            // Only an already loaded collection is patched in memory, and the contains check keeps
            // it from holding the element twice.
            if (isLoaded()) {
                Collection<E> realList = getRealCollection();
                if (!realList.contains(e)) {
                    realList.add(e);
                }
            }
            // Always reports a change; persistence failures surface as PersistenceRuntimeException
            // because Collection.add cannot throw checked exceptions.
            return true;
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    @Override
    protected boolean delete(Object o) throws PersistenceException {
        // Only an element that passes contains is deleted through the session, with this
        // collection published in LOCAL as in add; otherwise nothing changes and false is
        // returned.
        if (contains(o)) {
            LOCAL.set(this);
            try {
                session.delete(o);
            } finally {
                LOCAL.remove();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void deleteAll() throws PersistenceException {
        EntityMap<?> entityMap = session.getManager().getEntityMap(elementType);
        // Removes every matching row with one statement, for columns {a} "delete from T where
        // a=:", rather than deleting entity by entity.
        StringBuilder buffer = new StringBuilder("delete from ").append(entityMap.getTable()).append(" where ");
        boolean first = true;
        for (String column : columns) {
            if (first) {
                first = false;
            } else {
                buffer.append(" and ");
            }
            buffer.append(column).append("=:");
        }
        session.getSQLQuery(true).update(buffer.toString(), values);
        // The rows were removed by plain SQL and not through session.delete, so cached entities of
        // this type are cleared afterwards.
        session.clearCache(elementType, true);

    }

    @Override
    public Collection<E> load() throws PersistenceException {
        // For columns {a} and one ascending order on f this builds "select b from W b where
        // b.[a]=: order by b.[f] asc", where W is the entity's query word.
        StringBuilder buffer = new StringBuilder("select b from ").
                append(PersistenceManager.getQueryWord(elementType.getName())).append(" b where ");
        boolean first = true;
        for (String column : columns) {
            if (first) {
                first = false;
            } else {
                buffer.append(" and ");
            }
            buffer.append("b.[").append(column).append("]=:");
        }
        if (orders != null && orders.size() > 0) {
            buffer.append(" order by ");
            first = true;
            for (Order order : orders) {
                String orderColumn = order.getField();
                OrderType orderType = order.getType();
                if (first) {
                    first = false;
                } else {
                    buffer.append(",");
                }
                buffer.append("b.[").append(orderColumn).append("]");
                // A null order type emits no direction keyword.
                if (orderType != null) buffer.append(" ").append(orderType);
            }
        }
        return (Collection<E>) session.getOQLQuery().queryCollection(buffer.toString(), collectionType, values);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // New elements get sequence numbers only when there is exactly one order field and that
        // field maps to a column.
        if (orders != null && orders.size() == 1) {
            Order order = orders.get(0);
            String orderColumn = order.getField();
            OrderType orderType = order.getType();
            try {
                EntityMap<E> entityMap = getSession().getManager().getEntityMap(getElementType());
                ColumnMap orderColumnMap = entityMap.getMember(orderColumn, ColumnMap.class);
                if (orderColumnMap != null) {
                    // Numbers the leading elements whose order property is null: three such
                    // elements get 0, 1, 2 when ascending, and 0, -1, -2 for any other order type,
                    // including null.
                    int i = 0;
                    for (E e : c) {
                        if (orderColumnMap.get(e) == null) {
                            orderColumnMap.set(e, i);
                            if (orderType == OrderType.asc){
                                i++;
                            } else {
                                i--;
                            }
                        } else {
                            // Numbering stops at the first element that already has a value, so
                            // later null elements keep null.
                            break;
                        }
                    }
                }
            } catch (PersistenceException ex) {
                throw new PersistenceRuntimeException(ex);
            }
        }
        return super.addAll(c);
    }

    /**
     * Each collection contributes only its first column value; the query text, order clause,
     * result type and collection type all come from the first uncached collection and are reused
     * for the rest.
     */
    public static void load(List<EntityListCollection> collections, RealSession session) throws PersistenceException {
        String oql = null;
        Map<Object, EntityListCollection> collectionMap = null;
        List<Object> idValues = null;
        Map<Integer, Class> resultTypes = null;
        Class<? extends Collection> collectionType = null;
        OQLQuery query = session.getOQLQuery();
        for (EntityListCollection collection : collections) {
            // Collections whose contents the session already caches, matched by equals and
            // hashCode, are skipped.
            if (session.inCache(EntityListCollection.class, collection)) {
                continue;
            }
            Object value = collection.values[0];
            if (oql == null) {
                String column = collection.columns[0];
                // For column a this gives "select b.[a],b from <element class name> b where b.[a]
                // in :", so each row carries the value that shows which collection it belongs to.
                StringBuilder buffer = new StringBuilder("select b.[").append(column).append("],b from ").append(collection.getElementType().getName()).append(" b where b.[").append(column).append("] in :");
                List<Order> orders = collection.orders;
                if (orders != null && orders.size() > 0) {
                    buffer.append(" order by ");
                    boolean first = true;
                    for (Order order : orders) {
                        String orderColumn = order.getField();
                        OrderType orderType = order.getType();
                        if (first) {
                            first = false;
                        } else {
                            buffer.append(",");
                        }
                        buffer.append("b.[").append(orderColumn).append("]");
                        if (orderType != null) buffer.append(" ").append(orderType);
                    }
                }
                oql = buffer.toString();
                idValues = new ArrayList<Object>();
                collectionMap = new HashMap<Object, EntityListCollection>();
                Class idType = value.getClass();
                // Result column 0 is given the class of the first value, because the private load
                // looks rows up by record[0] in a map keyed by these values.
                resultTypes = Collections.<Integer, Class>singletonMap(0, idType);
                collectionType = collection.collectionType;
            }
            idValues.add(value);
            collectionMap.put(value, collection);
            // A batch holds at most 500 values: 1203 uncached collections run as 500, 500 and 203,
            // with the remainder handled by the check after the loop.
            if (idValues.size() == 500) {
                query.setResultTypes(resultTypes);
                load(oql, session, idValues, collectionMap, collectionType);
                // 开始下一批
                idValues = new ArrayList<Object>();
                collectionMap = new HashMap<Object, EntityListCollection>();
            }
        }
        // idValues is null when every collection was already cached, and empty when the count was
        // an exact multiple of 500; neither case runs a query.
        if (idValues != null && idValues.size() > 0) {
            query.setResultTypes(resultTypes);
            load(oql, session, idValues, collectionMap, collectionType);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void load(
            String oql,
            RealSession session,
            List<Object> idValues,
            Map<Object, EntityListCollection> collectionMap,
            Class<? extends Collection> collectionType) throws PersistenceException {
        OQLQuery query = session.getOQLQuery();
        // Runs one query with the batch values as the in-list; each row is [first-column value,
        // entity].
        List<Object[]> list = query.query(oql, idValues);
        Map<Object, Collection<Object>> realCollections = new HashMap<>(idValues.size());
        for (Object[] record : list) {
            Object idValue = record[0];
            Collection<Object> collection = realCollections.get(idValue);
            // The first row for a value creates that value's collection and caches it at once;
            // later rows add to the same object, so the cached collection ends up complete.
            if (collection == null) {
                realCollections.put(idValue, collection = OQLQuery.createCollection(collectionType));
                // Removing the entry marks its collection as served, which leaves in collectionMap
                // only the collections that got no rows.
                EntityListCollection<?> entityListCollection = collectionMap.remove(idValue);
                session.putCache(EntityListCollection.class, entityListCollection, collection);
            }
            collection.add(record[1]);
        }
        // Collections that matched no rows are cached as empty, so they count as cached and later
        // batch loads skip them.
        for (EntityListCollection entityValueMap : collectionMap.values()) {
            session.putCache(EntityListCollection.class, entityValueMap, OQLQuery.createCollection(collectionType));
        }
    }

    public String[] getColumns() {
        return columns;
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * Returns the first condition column only, the same one the batch loader filters on.
     */
    public String getColumn() {
        return columns[0];
    }

    public Object getValue() {
        return values[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EntityListCollection)) return false;
        if (!super.equals(o)) return false;

        EntityListCollection that = (EntityListCollection) o;

        // Equality also requires the same columns and values element by element; orders and
        // toOneMap take no part. Equal collections share one entry in the session cache.
        return Arrays.equals(columns, that.columns) && Arrays.equals(values, that.values);

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual 31 multiplier, so equal collections
        // hash alike.
        int result = super.hashCode();
        result = 31 * result + Arrays.hashCode(columns);
        result = 31 * result + Arrays.hashCode(values);
        return result;
    }

    /**
     * 接收此对象
     * 不接收返回1
     * 未知返回2
     * 接收返回0
     */
    public int accept(E e) throws PersistenceException {
        // A non-null many-to-one reference decides the result outright: 0 when its key array
        // equals the condition values, otherwise 1.
        if (toOneMap != null) {
            Object obj = toOneMap.get(e);
            if (obj != null) {
                return Arrays.equals(values, PersistenceManager.getKeyArray(obj, toOneMap.getRefEntity())) ? 0 : 1;
            }
        }
        ColumnMap[] columnMaps = getColumnMaps();
        if (columnMaps == null) {
            // Without a ColumnMap for every column, the element cannot be judged in memory.
            return 2;
        } else {
            int length = columnMaps.length;
            boolean existsNullValue = false;
            // A differing non-null property rejects at once, even after a null; nulls alone make
            // the answer unknown. With values {5, x}: (5, x) gives 0, (5, null) gives 2, (6, null)
            // gives 1.
            for (int i = 0; i < length; i++) {
                ColumnMap columnMap = columnMaps[i];
                Object value = columnMap.get(e);
                if (value == null) {
                    existsNullValue = true;
                } else if (!value.equals(values[i])) {
                    return 1;
                }
            }
            return existsNullValue ? 2 : 0;
        }
    }

    public static EntityListCollection getCurrentCollection() {
        // Returns the collection whose add or delete is calling the session on this thread, or
        // null outside those calls.
        return LOCAL.get();
    }

    @Override
    protected String getIdsSql() throws PersistenceException {
        EntityMap<E> entityMap = session.getManager().getEntityMap(elementType);
        // Selects the key columns of matching rows: for key {id} and columns {a, b} the text is
        // "select id from T where a=: and b=:".
        StringBuilder buffer = new StringBuilder("select ");
        boolean first = true;
        for (ColumnMap key : entityMap.getKeyFields()) {
            if (first) {
                first = false;
            } else {
                buffer.append(",");
            }
            buffer.append(key.getColumn());
        }
        buffer.append(" from ").append(entityMap.getTable()).append(" where ");
        first = true;
        for (String column : columns) {
            if (first) {
                first = false;
            } else {
                buffer.append(" and ");
            }
            buffer.append(column).append("=:");
        }
        return buffer.toString();
    }

    @Override
    protected Object[] getIdsSqlParmeters() {
        // Returns the values field itself, not a copy; its order matches the placeholders built by
        // getIdsSql.
        return values;
    }
}
