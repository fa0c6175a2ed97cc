package net.galnenia.thunwind.collection;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;

/**
 * A map member of an entity kept in a side table, one row (join column, key column, value column)
 * per entry. The entries are loaded on first read and kept in the session cache under this
 * object; put, remove and clear write to the database at once. Keys are stored as their value
 * strings and read back as strings. It can stand in for a Map or a
 * SortedMap field.
 */
public class EntityValueMap<V> extends AbstractMap<Object, V> implements SortedMap<Object, V>, LazyObjectProxy {
    private final String table;
    private final String joinColumn;
    private final String keyColumn;
    private final String valueColumn;
    private final Class<V> valueType;
    /**
     * The owner's key, matched against joinColumn in every statement.
     */
    private final Object value;
    private final Class<? extends Map> mapType;
    private final Session session;
    /**
     * Off by default, so put updates first and inserts only when no row changed.
     */
    private boolean create;

    public EntityValueMap(String table, String joinColumn, String keyColumn, String valueColumn, Class<V> valueType, Object value,
                          Class<? extends Map> mapType, Session session) {
        this.table = table;
        this.joinColumn = joinColumn;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.valueType = valueType;
        this.value = value;
        this.mapType = mapType;
        this.session = session;
    }

    /**
     * In create mode put inserts without looking for an existing row, which is right for a map
     * written for a new owner or after clear.
     */
    public void setCreate(boolean create) {
        this.create = create;
    }

    @Override
    public Map<Object, V> load() throws PersistenceException {
        List<Object[]> rows = session.getSQLQuery(true).query("select " + keyColumn + "," + valueColumn + " from " + table + " where "
                + joinColumn + "=:", Object[].class, value);
        Map<Object, V> map = createMap(mapType);
        for (Object[] row : rows) {
            // Keys are kept as value strings. get and containsKey look the key up as given, so
            // callers must pass the string form, e.g. "5" rather than 5.
            map.put(DataConvert.getValueString(row[0]), DataConvert.convertType(valueType, row[1]));
        }
        return map;
    }

    private static <V> Map<Object, V> createMap(Class<? extends Map> mapType) throws PersistenceException {
        try {
            return CollectionUtils.createMap(mapType);
        } catch (Exception ex) {
            throw new PersistenceException("create map " + mapType.getName() + " failed", ex);
        }
    }

    public boolean isLoaded() {
        try {
            // The session cache holds the loaded entries with this map as the key. For that reason
            // equals and hashCode ignore the entries.
            return session.inCache(EntityValueMap.class, this);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    /**
     * The loaded entries, loading them on first call.
     */
    @SuppressWarnings("unchecked")
    public Map<Object, V> getRealMap() {
        try {
            // This goes through the session cache, so repeated reads in one session share one
            // loaded map.
            return (Map<Object, V>) session.load((Class) EntityValueMap.class, this);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
    }

    /**
     * A read-only view of the loaded entries.
     */
    @Override
    public Set<Entry<Object, V>> entrySet() {
        // The view is read-only so entries cannot change without the database write done in put or
        // remove.
        return Collections.unmodifiableMap(getRealMap()).entrySet();
    }

    @Override
    public V get(Object key) {
        return getRealMap().get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return getRealMap().containsKey(key);
    }

    @Override
    public V put(Object key, V v) {
        try {
            SQLQuery query = session.getSQLQuery(true);
            // In create mode the update is skipped. Otherwise an update that changes no row is
            // followed by an insert, so put covers both new and existing keys.
            if (create || query.update("update " + table + " set " + valueColumn + "=? where " + joinColumn + "=: and " + keyColumn + "=:",
                    v, value, DataConvert.getValueString(key)) == 0) {
                query.update("insert into " + table + "(" + joinColumn + "," + keyColumn + "," + valueColumn + ") values(:,:,?)", value,
                        DataConvert.getValueString(key), v);
            }
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
        // The entries in memory are changed only when already loaded. An unloaded map stays
        // unloaded and returns null, not the old value.
        return isLoaded() ? getRealMap().put(DataConvert.getValueString(key), v) : null;
    }

    @Override
    public V remove(Object key) {
        try {
            session.getSQLQuery(true).update("delete from " + table + " where " + joinColumn + "=: and " + keyColumn + "=:", value,
                    DataConvert.getValueString(key));
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
        // As with put, an unloaded map returns null instead of the removed value.
        return isLoaded() ? getRealMap().remove(DataConvert.getValueString(key)) : null;
    }

    @Override
    public void clear() {
        try {
            // Deletes every row of this owner, whether the entries are loaded or not.
            session.getSQLQuery(true).update("delete from " + table + " where " + joinColumn + "=:", value);
        } catch (PersistenceException ex) {
            throw new PersistenceRuntimeException(ex);
        }
        if (isLoaded()) {
            getRealMap().clear();
        }
    }

    // ---------------------------------------------------------------- SortedMap view

    private SortedMap<Object, V> sortedMap() {
        // Works only when mapType creates a SortedMap. Otherwise the cast throws
        // ClassCastException.
        return Collections.unmodifiableSortedMap((SortedMap<Object, V>) getRealMap());
    }

    @Override
    public Comparator<? super Object> comparator() {
        return sortedMap().comparator();
    }

    @Override
    public SortedMap<Object, V> subMap(Object fromKey, Object toKey) {
        return sortedMap().subMap(fromKey, toKey);
    }

    @Override
    public SortedMap<Object, V> headMap(Object toKey) {
        return sortedMap().headMap(toKey);
    }

    @Override
    public SortedMap<Object, V> tailMap(Object fromKey) {
        return sortedMap().tailMap(fromKey);
    }

    @Override
    public Object firstKey() {
        return sortedMap().firstKey();
    }

    @Override
    public Object lastKey() {
        return sortedMap().lastKey();
    }

    /**
     * Loads the entries of many maps with one query per 500 owners. The maps are expected to share
     * table, columns and types; maps already loaded are skipped, and owners without rows get an
     * empty map.
     */
    @SuppressWarnings("unchecked")
    public static void load(List<EntityValueMap> maps, RealSession session) throws PersistenceException {
        // Batches of 500 keep each IN list bounded. For example, 1200 owners give queries of 500,
        // 500 and 200.
        List<EntityValueMap> batch = new ArrayList<>();
        for (EntityValueMap map : maps) {
            // Cached maps are skipped so their entries, which put or remove may have changed, are
            // not overwritten.
            if (session.inCache(EntityValueMap.class, map)) {
                continue;
            }
            batch.add(map);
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
    private static void load0(List<EntityValueMap> maps, RealSession session) throws PersistenceException {
        EntityValueMap first = maps.get(0);
        // Owner keys are compared as the first map's key type. row[0] is converted to that type so
        // that a number read back as another numeric type still finds its owner.
        Class idType = first.value.getClass();
        Map<Object, Map> results = new HashMap<>();
        List<Object> ids = new ArrayList<>(maps.size());
        for (EntityValueMap map : maps) {
            ids.add(map.value);
            // Every owner gets a map up front, so owners without rows are cached as empty and not
            // queried again.
            results.put(map.value, createMap(map.mapType));
        }
        List<Object[]> rows = session.getSQLQuery(true).query("select " + first.joinColumn + "," + first.keyColumn + "," + first.valueColumn
                + " from " + first.table + " where " + first.joinColumn + " in :", Object[].class, ids);
        for (Object[] row : rows) {
            Map result = results.get(DataConvert.convertType(idType, row[0]));
            // Rows whose owner is not in this batch are ignored.
            if (result != null) {
                result.put(DataConvert.getValueString(row[1]), DataConvert.convertType(first.valueType, row[2]));
            }
        }
        for (EntityValueMap map : maps) {
            session.putCache(EntityValueMap.class, map, results.get(map.value));
        }
    }

    /**
     * Equal when bound to the same table, columns and owner; the entries are never compared, so
     * the map can be a cache key without being loaded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityValueMap)) {
            return false;
        }
        EntityValueMap that = (EntityValueMap) o;
        // The entries never take part, so loading or changing them never changes equality or the
        // hash.
        return table.equals(that.table) && joinColumn.equals(that.joinColumn) && keyColumn.equals(that.keyColumn)
                && valueColumn.equals(that.valueColumn) && (value == null ? that.value == null : value.equals(that.value));
    }

    @Override
    public int hashCode() {
        // Built from fields that equals also compares, so equal maps always get equal hashes.
        int result = table.hashCode();
        result = 31 * result + keyColumn.hashCode();
        result = 31 * result + valueColumn.hashCode();
        result = 31 * result + (value == null ? 0 : value.hashCode());
        return result;
    }
}
