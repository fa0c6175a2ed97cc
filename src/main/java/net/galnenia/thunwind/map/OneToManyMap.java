/*
 * Maps a collection of child entities that refer back to the owner through columns matching its
 * key. The constructors store optional columns and ordering as unmodifiable lists. init defaults
 * the columns to the owner's key columns, checks their count, and finds a ToOneMap in the element
 * entity with the same columns. After an add or update, a member that is not yet an
 * EntityListCollection is replaced by one bound to the owner's key values and filled with the old
 * elements, which are cached.
 */
package net.galnenia.thunwind.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.collection.EntityListCollection;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;

public final class OneToManyMap extends CollectionMap{
    private List<String> columns;
    private ToOneMap toOneMap;
    private List<Order> orders;

    public OneToManyMap(String field,String[] columns){
        this(field,columns,true);
    }

    public OneToManyMap(String field,String[] columns,boolean lazy){
        super(field,lazy);
        // A null or empty array leaves columns null, and init then uses the owner's key columns.
        if(columns!=null && columns.length>0)
            this.columns = Collections.unmodifiableList(Arrays.asList(columns));
    }

    public OneToManyMap(String field,String[] columns,String orderBy,OrderType orderType,boolean lazy){
        this(field,columns,lazy);
        if(!StringUtils.isEmpty(orderBy))
            this.orders = Collections.singletonList(new Order(orderBy,orderType));
    }

    public OneToManyMap(String field,String[] columns,List<Order> orders,boolean lazy){
        this(field,columns,lazy);
        // The caller's list is wrapped rather than copied, so later changes to it show through.
        if(orders!=null && orders.size()>0)
            this.orders = Collections.unmodifiableList(orders);
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<Order> getOrders() {
        return orders;
    }

    @Override
    public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException {
        super.init(entityMap,manager);
        EntityMap elementEntityMap = manager.getEntityMap(elementType);
        // An element type that is not an entity makes init report the member as invalid instead of
        // throwing.
        if(elementEntityMap == null)
            return false;

        List<ColumnMap> keys = entityMap.getKeyFields();
        if(columns==null){
            columns = new ArrayList<>(keys.size());
            for (ColumnMap f : keys) columns.add(f.getColumn());
            columns = Collections.unmodifiableList(columns);
        }else{
            // Example: an owner keyed by (a, b) needs exactly two columns, so giving one column
            // throws.
            if(columns.size()!=keys.size())
                throw new PersistenceException("count of column in one to many map "+entityMap.getType().getName()+"."+field+" is not equals to count of key");
        }

        for (ToOneMap f : (Collection<ToOneMap>)elementEntityMap.getMembers(ToOneMap.class)) {
            if(f.getType() != entityMap.getType())
                continue;
            List<String> refColumns = f.getColumns();
            // A ToOneMap without columns is taken to use the owner's key names. The first one
            // whose list equals columns, in order, is kept, and toOneMap stays null if none match.
            if(refColumns==null)
                refColumns = entityMap.getKeys();
            if(refColumns.equals(columns)){
                this.toOneMap = f;
                break;
            }
        }

        return true;
    }

    @Override
    public void afterAdd(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        Object value = get(obj);
        if(value==null || ! (value instanceof EntityListCollection)) {
            EntityListCollection c = createCollection(entityMap.getKeyArray(obj),session);
            set(obj,c);
            if(value!=null) {
                // Elements are added without the create mode used by the other collection maps.
                c.addAll((Collection) value);
                ((RealSession)session).putCache(EntityListCollection.class,c,value);
            }
        }
    }

    @Override
    public void afterUpdate(Object obj, EntityMap entityMap, Session session) throws PersistenceException {
        Object value = get(obj);
        if(value==null || ! (value instanceof EntityListCollection)) {
            EntityListCollection c = createCollection(entityMap.getKeyArray(obj),session);
            set(obj,c);
            if(value!=null) {
                //将原来的实体存入缓存
                c.clear();
                c.addAll((Collection) value);
                ((RealSession)session).putCache(EntityListCollection.class,c,value);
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

    public EntityListCollection createCollection(Object[] ids, Session session){
        // columns may be null before init, so this must run after init.
        return new EntityListCollection(elementType,columns.toArray(new String[columns.size()]),ids,(Class)type,toOneMap,orders,session);
    }
}
