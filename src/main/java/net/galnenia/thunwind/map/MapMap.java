/*
 * Maps a Map member whose entries live in a separate table with join, key and value columns.
 * Values are limited to base types or AdvancedEnum. init reads the generic value type, trims and
 * checks the names, and records the owner's single key column. After an add or update, the member
 * becomes an EntityValueMap bound to the owner's key and filled from the old map, which is cached
 * in the session. getValueSql builds a subquery that reads one value by key.
 */
package net.galnenia.thunwind.map;

import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.collection.EntityValueMap;

public final class MapMap extends AbstractMemberMap {
    private String table;
    private String joinColumn;
    private String keyColumn;
    private String valueColumn;
    /**
     * Lazy by default; only the six-argument constructor can change it.
     */
    private boolean lazy = true;
    private Class valueType;
    /**
     * When true, afterUpdate clears the new map and fills it in create mode. When false, it skips
     * both steps.
     */
    private boolean clearForUpdate = true;

    /**
     * The owner's key column, set by init and used by getValueSql. It stays null until init runs.
     */
    private String selfKey;

    public MapMap(String field,String table,String joinColumn,String keyColumn,String valueColumn){
        super(field);
        this.table = table;
        this.joinColumn = joinColumn;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
    }

    public MapMap(String field,String table,String joinColumn,String keyColumn,String valueColumn,boolean lazy){
        super(field);
        this.table = table;
        this.joinColumn = joinColumn;
        this.keyColumn = keyColumn;
        this.valueColumn = valueColumn;
        this.lazy = lazy;
    }

    public boolean isClearForUpdate() {
        return clearForUpdate;
    }

    public void setClearForUpdate(boolean clearForUpdate) {
        this.clearForUpdate = clearForUpdate;
    }

    public String getTable() {
        return table;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public String getKeyColumn() {
        return keyColumn;
    }

    public String getValueColumn() {
        return valueColumn;
    }

    @Override
    public boolean isLazy(){
        return lazy;
    }

    public Class getValueType() {
        return valueType;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException {
        super.init(entityMap, manager);
        valueType = property.getMapValueType();
        // A value type of Object is rejected as not generic.
        if(valueType== Object.class) throw new PersistenceException("map type must be generic type:"+entityMap.getName()+"."+field);
        if(!DataConvert.isBaseType(valueType) && !AdvancedEnum.class.isAssignableFrom(valueType))    throw new PersistenceException("map value type must be simple type:"+entityMap.getName()+"."+field);

        if(table!=null) table = table.trim();
        if(keyColumn!=null) keyColumn = keyColumn.trim();
        if(valueColumn!=null) valueColumn = valueColumn.trim();
        if(joinColumn!=null) joinColumn = joinColumn.trim();
        if(StringUtils.isEmpty(table)) throw new PersistenceException("table for map cannot be empty:"+entityMap.getName()+"."+field);
        if(StringUtils.isEmpty(keyColumn)) throw new PersistenceException("key for map cannot be empty:"+entityMap.getName()+"."+field);
        if(StringUtils.isEmpty(valueColumn)) throw new PersistenceException("value for map cannot be empty:"+entityMap.getName()+"."+field);
        if(entityMap.getKeys().size()>1) throw new PersistenceException("complex key bean cannot has a map map:"+entityMap.getType().getName());
        // This is read before joinColumn gets its default, and it is always the owner's key even
        // when joinColumn names another column.
        selfKey = entityMap.getKeyFields().get(0).getColumn();
        if(StringUtils.isEmpty(joinColumn)) joinColumn = entityMap.getKeyFields().get(0).getColumn();
        return true;
    }

    @Override
    public void afterAdd(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        Object value = get(obj);
        // A new entity always gets its own EntityValueMap bound to its key; the entries of an
        // existing map, which may be bound to another key, are copied into it.
        EntityValueMap m = createMap(entityMap.getKey(obj),session);
        set(obj,m);
        // afterAdd never clears and always fills in create mode, whatever clearForUpdate says.
        if(value!=null) {
            m.setCreate(true);
            try {
                m.putAll((Map) value);
            }finally {
                m.setCreate(false);
            }
            ((RealSession)session).putCache(EntityValueMap.class,m,value);
        }
    }

    @Override
    public void afterUpdate(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        Object value = get(obj);
        // Only a value that is not yet an EntityValueMap is rebuilt. An existing EntityValueMap is
        // kept even if it is bound to another key, unlike in afterAdd.
        if(value==null || ! (value instanceof EntityValueMap)) {
            EntityValueMap m = createMap(entityMap.getKey(obj),session);
            set(obj,m);
            if(value!=null) {
                if(clearForUpdate){
                    m.clear();
                    m.setCreate(true);
                }
                try {
                    m.putAll((Map) value);
                }finally {
                    // Create mode is reset only when it was set above, so this test must match the
                    // earlier one.
                    if(clearForUpdate){
                        m.setCreate(false);
                    }
                }
                ((RealSession)session).putCache(EntityValueMap.class,m,value);
            }
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public List<String> getRefColumns() {
        return null;
    }

    public String getValueSql(String tableSqlAlias,String keyValue){
        // Example: with alias t, selfKey id, keyValue 'a', and table m with columns owner, k, v,
        // this yields (select v from m where owner=t.id and k='a'). keyValue is inserted as given,
        // so it must already be SQL text.
        return "(select "+valueColumn+" from "+table+" where "+joinColumn+"="+tableSqlAlias+"."+selfKey+" and "+keyColumn+"="+keyValue+")";
    }

    public EntityValueMap<?> createMap(Object id, Session session){
        // This uses valueType and the names set by init, so init must run first.
        return new EntityValueMap(table,joinColumn,keyColumn,valueColumn,valueType,id,(Class) type,session);
    }
}
