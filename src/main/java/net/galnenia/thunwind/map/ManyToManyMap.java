/*
 * Maps a collection member whose elements are linked to the owning entity through a middle table.
 * After the base init, init trims and checks the table and column names. It requires a single key
 * on both entities and defaults each join column to that side's key column. After the owner is
 * added or updated, the member is replaced with a MiddleTableCollection bound to the owner's key.
 * Any earlier collection is copied into it in create mode and then cached in the session against
 * it.
 */
package net.galnenia.thunwind.map;

import java.util.Collection;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.collection.MiddleTableCollection;
import net.galnenia.thunwind.util.OrderType;

public final class ManyToManyMap extends CollectionMap {
    private String table;
    private String joinColumn;
    private String reverseJoinColumn;
    private String orderby;
    /**
     * Ascending by default, but the seven-argument constructor overwrites it with whatever it is
     * given, null included.
     */
    private OrderType orderType = OrderType.asc;
    private boolean autoSave;
    /**
     * New collections get autoAdd on unless setAutoAdd changes it; autoSave starts false.
     */
    private boolean autoAdd = true;

    public ManyToManyMap(String field, String table, String joinColumn, String reverseJoinColumn){
        super(field);
        this.table = table;
        this.joinColumn = joinColumn;
        this.reverseJoinColumn = reverseJoinColumn;
    }

    public ManyToManyMap(String field, String table, String joinColumn, String reverseJoinColumn,String orderby,OrderType orderType,boolean lazy){
        super(field,lazy);
        this.table = table;
        this.joinColumn = joinColumn;
        this.reverseJoinColumn = reverseJoinColumn;
        this.orderby = orderby;
        this.orderType = orderType;
    }

    public String getTable() {
        return table;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public String getReverseJoinColumn() {
        return reverseJoinColumn;
    }

    public String getOrderby() {
        return orderby;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public boolean isAutoAdd() {
        return autoAdd;
    }

    public void setAutoAdd(boolean autoAdd) {
        this.autoAdd = autoAdd;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException {
        super.init(entityMap,manager);
        // Trimming comes before the emptiness checks, so a name made only of spaces counts as
        // empty.
        if(joinColumn!=null) joinColumn = joinColumn.trim();
        if(reverseJoinColumn!=null) reverseJoinColumn = reverseJoinColumn.trim();
        if(table!=null) table = table.trim();

        if(StringUtils.isEmpty(table)) throw new PersistenceException("middle table for many to many cannot be empty:"+entityMap.getType().getName()+"."+field);
        // A single key is required because one join column is all that links each side to the
        // middle table.
        if(entityMap.getKeys().size()>1) throw new PersistenceException("complex key bean cannot has a many to many map:"+entityMap.getType().getName());
        if(StringUtils.isEmpty(joinColumn)) joinColumn = entityMap.getKeyFields().get(0).getColumn();

        EntityMap<?> entityMap2 = manager.getEntityMap(elementType);
        if(entityMap2==null) throw new PersistenceException(elementType.getName()+" is not a entity class for many to many map: "+entityMap.getType().getName()+"."+field);
        if(entityMap2.getKeys().size()>1) throw new PersistenceException("many to many map in "+entityMap.getType().getName()+"."+field+" cannot link to a bean has complex key:"+entityMap2.getType().getName());
        // For example, if the element entity's key column is id, an unset reverseJoinColumn
        // becomes id.
        if(StringUtils.isEmpty(reverseJoinColumn)) reverseJoinColumn = (entityMap2.getKeyFields().get(0)).getColumn();

        return true;
    }

    @Override
    public void afterAdd(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        Object value = get(obj);
        Object key = entityMap.getKey(obj);
        // The collection is rebuilt unless the value is already a MiddleTableCollection bound to
        // this same key. A plain list, or one bound to another entity's key, gets replaced.
        if(value==null || ! (value instanceof MiddleTableCollection) || !((MiddleTableCollection) value).getValue().equals(key)) {
            MiddleTableCollection c = createCollection(key,session);
            set(obj,c);
            if(value!=null) {
                // Create mode is on only for the copy and is switched off in finally, even when
                // addAll throws.
                c.setCreate(true);
                try {
                    c.addAll((Collection) value);
                }finally {
                    c.setCreate(false);
                }
                ((RealSession)session).putCache(MiddleTableCollection.class,c,value);
            }
        }
    }

    @Override
    public void afterUpdate(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        Object value = get(obj);
        Object key = entityMap.getKey(obj);
        if(value==null || ! (value instanceof MiddleTableCollection) || !((MiddleTableCollection) value).getValue().equals(key)) {
            MiddleTableCollection c = createCollection(key,session);
            set(obj,c);
            if(value!=null) {
                //先清除，然后设置为创建状态新加进去
                c.clear();
                c.setCreate(true);
                try {
                    c.addAll((Collection) value);
                }finally {
                    c.setCreate(false);
                }
                ((RealSession)session).putCache(MiddleTableCollection.class,c,value);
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

    public MiddleTableCollection createCollection(Object id,Session session){
        // The collection is built from the names fixed by init, so init must run first. autoAdd
        // and autoSave are copied from this map.
        MiddleTableCollection c = new MiddleTableCollection(elementType,table,joinColumn,reverseJoinColumn,id,orderby,orderType,(Class)type,session);
        c.setAutoAdd(autoAdd);
        c.setAutoSave(autoSave);
        return c;
    }
}
