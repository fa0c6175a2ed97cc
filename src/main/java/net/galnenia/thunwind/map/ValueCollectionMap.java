/*
 * Maps a List, Set or SortedSet of simple values (base types or AdvancedEnum) on an entity to rows
 * of a side table keyed by the owner's single key. init checks the declared collection and element
 * types, trims the configured names, rejects owners with more than one key and defaults the join
 * column to the key column. After the owner is added or updated, write replaces a plain collection
 * on the bean by a ValueCollectionCollection bound to the owner's key and session, and adds the
 * old values to it. init must run first, as write and createCollection use valueType and the
 * defaulted joinColumn.
 */
package net.galnenia.thunwind.map;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.collection.ValueCollectionCollection;

/**
 * Maps a collection of simple values to a side table of (join column, value column) rows joined
 * to the owner's single key column.
 */
public final class ValueCollectionMap extends AbstractMemberMap {
    /**
     * Trimmed in init; joinColumn may also be filled in there, so read these through the getters
     * only after init.
     */
    private String table;
    private String joinColumn;
    private String valueColumn;
    private final boolean lazy;
    /**
     * Element type of the collection, set by init and null before it.
     */
    private Class valueType;

    public ValueCollectionMap(String field, String table, String joinColumn, String valueColumn, boolean lazy) {
        super(field);
        this.table = table;
        this.joinColumn = joinColumn;
        this.valueColumn = valueColumn;
        this.lazy = lazy;
    }

    public String getTable() {
        return table;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    public Class getValueType() {
        return valueType;
    }

    @Override
    public boolean isLazy() {
        return lazy;
    }

    /**
     * The rows are written by afterAdd and afterUpdate, never by the owner's own statement.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public List<String> getRefColumns() {
        return null;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException {
        super.init(entityMap, manager);
        // The type must be one of these interfaces exactly: a field declared as ArrayList or
        // TreeSet fails here.
        if (type != List.class && type != Set.class && type != SortedSet.class) {
            throw new PersistenceException("error collection type for " + entityMap.getType().getName() + "." + field);
        }
        valueType = property.getCollectionElementType();
        // Object as element type is taken as a collection declared without a type argument.
        if (valueType == Object.class) {
            throw new PersistenceException("collection type must be generic type:" + entityMap.getName() + "." + field);
        }
        if (!DataConvert.isBaseType(valueType) && !AdvancedEnum.class.isAssignableFrom(valueType)) {
            throw new PersistenceException("value type of collection must be simple type:" + entityMap.getName() + "." + field);
        }
        if (table != null) table = table.trim();
        if (valueColumn != null) valueColumn = valueColumn.trim();
        if (joinColumn != null) joinColumn = joinColumn.trim();
        if (StringUtils.isEmpty(table)) throw new PersistenceException("table for value collection cannot be empty:" + entityMap.getName() + "." + field);
        if (StringUtils.isEmpty(valueColumn)) throw new PersistenceException("value for value collection cannot be empty:" + entityMap.getName() + "." + field);
        // With one key the side table needs a single join column; this check must come before the
        // default below reads key field 0.
        if (entityMap.getKeys().size() > 1) throw new PersistenceException("complex key bean cannot has a value collection:" + entityMap.getType().getName());
        // Example: the owner's key field maps to column "ID" and no join column was given, so rows
        // are joined on "ID".
        if (StringUtils.isEmpty(joinColumn)) joinColumn = entityMap.getKeyFields().get(0).getColumn();
        return true;
    }

    @Override
    public void afterAdd(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        write(obj, entityMap, session, false);
    }

    @Override
    public void afterUpdate(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        write(obj, entityMap, session, true);
    }

    /**
     * Replaces a plain collection on the bean by a bound lazy collection and stores its values;
     * on update the stored values are cleared first.
     */
    private void write(Object obj, EntityMap entityMap, Session session, boolean clear) throws PersistenceException {
        Object value = get(obj);
        // A value that already is a ValueCollectionCollection is left alone; only plain
        // collections and null are replaced.
        if (!(value instanceof ValueCollectionCollection)) {
            // Created even when the bean's value is null, so after add or update the bean always
            // holds a bound collection.
            ValueCollectionCollection c = createCollection(entityMap.getKey(obj), session);
            set(obj, c);
            if (value != null) {
                // On update the stored values are cleared before adding, so the stored values are
                // replaced, not merged.
                if (clear) {
                    c.clear();
                }
                // Create mode is on only for this addAll; finally turns it off even when addAll
                // throws.
                c.setCreate(true);
                try {
                    // The field value must be a Collection here, as the type check in init
                    // requires.
                    c.addAll((Collection) value);
                } finally {
                    c.setCreate(false);
                }
                ((RealSession) session).putCache(ValueCollectionCollection.class, c, value);
            }
        }
    }

    /**
     * Binds a new collection to the owner key id and session, using the trimmed names and element
     * type; call only after init.
     */
    public ValueCollectionCollection createCollection(Object id, Session session) {
        return new ValueCollectionCollection(table, joinColumn, valueColumn, valueType, id, (Class) type, session);
    }
}
