package net.galnenia.thunwind.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.Null;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * Maps a reference to another entity through foreign key columns, one for each key column of the
 * referenced entity and in the same order. Without given columns the referenced entity's key
 * columns are used.
 */
public final class ToOneMap extends SingleMap implements RefMemberMap {
    private List<String> columns;
    private final boolean lazy;
    private final boolean readOnly;
    private boolean autoSave;
    private boolean autoAdd;
    private EntityMap<?> refEntity;

    public ToOneMap(String field, String[] columns, boolean lazy, boolean readOnly) {
        super(field);
        if (columns != null && columns.length > 0) {
            // An empty array counts as no columns given, so init falls back to the referenced key
            // columns.
            this.columns = Collections.unmodifiableList(Arrays.asList(columns));
        }
        this.lazy = lazy;
        this.readOnly = readOnly;
    }

    /**
     * The foreign key columns; null before init when none were given.
     */
    public List<String> getColumns() {
        return columns;
    }

    @Override
    public Class getRefType() {
        return type;
    }

    public EntityMap<?> getRefEntity() {
        return refEntity;
    }

    @Override
    public boolean isLazy() {
        return lazy;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Whether a referenced entity that is already saved is updated with the owner.
     */
    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * Whether a referenced entity that is not saved yet is added with the owner; otherwise writing
     * the owner fails.
     */
    public void setAutoAdd(boolean autoAdd) {
        this.autoAdd = autoAdd;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException {
        super.init(entityMap, manager);
        // The referenced entity must already be mapped by the manager, because its key columns are
        // read right away.
        refEntity = manager.getEntityMap(type);
        List<ColumnMap> keys = refEntity.getKeyFields();
        // The default columns copy the referenced key columns by name and in key order.
        if (columns == null) {
            List<String> list = new ArrayList<>(keys.size());
            for (ColumnMap key : keys) {
                list.add(key.getColumn());
            }
            columns = Collections.unmodifiableList(list);
        } else if (columns.size() != keys.size()) {
            throw new PersistenceException("count of column in to one map " + entityMap.getType().getName() + "." + field
                    + " is not equals to count of key in " + type.getName());
        }
        return true;
    }

    @Override
    public List<String> getRefColumns() {
        return columns;
    }

    /**
     * Writes the referenced key into the foreign key columns. Column members mapped on the same
     * columns take precedence. A missing reference clears the columns on update.
     */
    @Override
    public void getUpdate(UpdateStruct struct, Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        // A null modified list means every member is written. Otherwise this member is written
        // only when it is listed.
        if (struct.getModifieds() != null && !struct.getModifieds().contains(field)) {
            return;
        }
        Object ref = get(obj);
        if (ref == null) {
            // For struct type 0 no columns are added at all when the reference is missing.
            if (struct.getType() != 0) {
                for (String column : columns) {
                    struct.addColumn(column, Null.Object, false);
                }
            }
            return;
        }
        // A null fetched key is taken to mean the referenced entity has not been saved yet.
        if (refEntity.fetchKey(ref) == null) {
            if (!autoAdd) {
                throw new PersistenceException(type.getName() + " referred by " + entityMap.getType().getName() + "." + field
                        + " is not saved");
            }
            // The add comes before the key is read below, so a key made on add is the one written.
            session.add(ref);
        } else if (autoSave) {
            session.update(ref);
        }
        // The key values follow the referenced entity's key order, which is the order of columns.
        // Init guarantees both have the same count.
        Object[] keys = PersistenceManager.getKeyArray(ref, refEntity);
        for (int i = 0; i < keys.length; i++) {
            struct.addColumn(columns.get(i), keys[i], false);
        }
    }
}
