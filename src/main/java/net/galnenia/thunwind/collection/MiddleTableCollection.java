/*
 * Keeps a lazily loaded collection in sync with a many-to-many join table. Each row links the
 * owner key `value` in `collectionColumn` to a member key in `memberColumn`, and can hold a
 * position in `orderColumn`. Counts and membership tests run SQL directly. add and delete write
 * join rows, then patch the in-memory list if it is loaded and patch the loaded collections on the
 * other side of the same table. Bulk operations against an unloaded lazy collection become one SQL
 * statement, after which clearRefs drops other cached collections over that table. The static load
 * fills many collections in batched queries and caches each result under the collection itself, so
 * equals and hashCode decide cache hits.
 */
package net.galnenia.thunwind.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galnenia.thunwind.KeyProxy;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.ManyToManyMap;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.OrderType;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class MiddleTableCollection<E> extends EntityLazyCollection<E> {//中间表集合

    /**
     * Sentinel compared by identity in getReverseMemberMaps: it means "not scanned yet", while
     * null means "scanned, none found".
     */
    private static final List<ManyToManyMap> EMPTY=new ArrayList<ManyToManyMap>(0);
    private String table,collectionColumn,memberColumn,orderColumn;
    /**
     * The constructor always overwrites this default with its argument, which may be null;
     * hashCode allows for that.
     */
    private OrderType orderType=OrderType.asc;
    /**
     * Owner key written to `collectionColumn`; it is bound as a parameter in every statement this
     * class builds.
     */
    private Object value;
    private List<ManyToManyMap> reverseMemberMaps=EMPTY;
    /**
     * While create is set, add skips the contains lookup and push numbers positions from `index`
     * instead of querying the table.
     */
    private boolean create;
    private int index;
    private boolean autoSave,autoAdd;//add时自动save与自动add
    public MiddleTableCollection(Class<E> memberType,String table,String collectionColumn,String memberColumn,Object value,String orderColumn,OrderType orderType,Class<? extends Collection> collectionType,Session session) {
        super(memberType,collectionType,session);
        this.table=table;
        this.collectionColumn=collectionColumn;
        this.memberColumn=memberColumn;
        this.value=value;
        // An empty order column is folded to null, so every later check only has to test for null.
        if(orderColumn!=null&&orderColumn.isEmpty()) orderColumn=null;
        this.orderColumn=orderColumn;
        this.orderType=orderType;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave=autoSave;
    }

    public void setAutoAdd(boolean autoAdd) {
        this.autoAdd=autoAdd;
    }

    @Override
    protected int getCount() throws PersistenceException {
        // Counts join rows for this owner, not distinct members.
        return session.getSQLQuery(true).queryFirst("select count(1) from "+table+" where "+collectionColumn+"=:",Integer.class,new Object[]{value}).intValue();
    }

    @Override
    protected boolean exists() throws PersistenceException {
        // The dialect turns the bare "from ... where" fragment into its own existence query.
        return session.getSQLQuery(true).exists(session.getDialect().getExistsSql("from "+table+" where "+collectionColumn+"=:"),value);
    }

    @Override
    protected boolean exists(Object o) throws PersistenceException {
        // The member key comes from session.getKey, so o must be an entity the session can read a
        // key from.
        return session.getSQLQuery(true).exists(session.getDialect().getExistsSql("from "+table+" where "+collectionColumn+"=: and "+memberColumn+"=:"),value,session.getKey(o));
    }

    @Override
    public boolean add(E e) {
        // Wrong element types are rejected before any database work.
        if(!elementType.isInstance(e)) throw new ClassCastException("cannot cast "+e.getClass().getName()+" to "+elementType.getName());
        Object key;
        boolean flag;
        try{
            try{
                // A failed key lookup is treated the same as a missing key, that is, as an unsaved
                // entity.
                key=session.getKey(e);
            }catch (PersistenceException ex){
                key=null;
            }
            // An unsaved entity is only accepted with autoAdd, which inserts it first so that it
            // has a key to link. A new entity cannot already be linked, so flag is false.
            if(key==null){
                if(!autoAdd) throw new PersistenceRuntimeException(getElementType()+" is not saved");
                session.add(e);
                key=session.getKey(e);
                flag=false;
            }else{
                // autoSave writes pending changes of an already saved member. The contains query
                // is skipped in create mode, where links are taken to be new.
                if(autoSave) session.update(e);
                flag=!create&&contains(e);
            }
        }catch (PersistenceException ex){
            throw new PersistenceRuntimeException(ex);
        }
        // flag true means the member was already linked, so nothing is written and add returns
        // false.
        if(!flag) {
            try {
                push(key);
            }catch (PersistenceException ex){
                throw new PersistenceRuntimeException(ex);
            }
            // An unloaded collection will pick up the new row when it loads, so only a loaded list
            // needs the element.
            if (isLoaded()) getRealCollection().add(e);
            try {
                // Reverse maps are the element type's many-to-many members over the same table, so
                // the element's own collection on that side must also show the owner.
                List<ManyToManyMap> memberMaps = getReverseMemberMaps();
                if (memberMaps != null) {
                    for (ManyToManyMap memberMap : memberMaps) {//更新反向端集合
                        Object list = memberMap.get(e);
                        if (list instanceof MiddleTableCollection) {
                            MiddleTableCollection lazyCollection = (MiddleTableCollection) list;
                            // An unordered reverse list just gets the owner appended: the cached
                            // instance if present, otherwise a key proxy built from `value`.
                            if(lazyCollection.orderColumn==null){
                                if (lazyCollection.isLoaded()){
                                    if (session.inCache(lazyCollection.elementType, value)) {
                                        lazyCollection.getRealCollection().add(session.load(lazyCollection.elementType, value));
                                    } else {
                                        lazyCollection.getRealCollection().add(KeyProxy.createObject(lazyCollection.elementType, session, value));
                                    }
                                }
                            }else{
                                // In an ordered reverse list the new owner's position is unknown
                                // in memory, so its cached contents are dropped to force a reload.
                                session.clearCache(MiddleTableCollection.class, lazyCollection);
                            }
                        }
                    }
                }
            }catch (PersistenceException ex){
                throw new PersistenceRuntimeException(ex);
            }
        }
        // True only when a join row was inserted.
        return !flag;
    }

    protected void push(Object key) throws PersistenceException{
        if(orderColumn==null){
            session.getSQLQuery(true).update("insert into "+table+"("+collectionColumn+","+memberColumn+") values(:,:)",value,key);
        }else{
            // Create mode numbers rows locally: asc gives 0, 1, 2 for three adds, desc gives 0,
            // -1, -2.
            if(create) session.getSQLQuery(true).update("insert into "+table+"("+collectionColumn+","+memberColumn+","+orderColumn+") values(:,:,:)",value,key,orderType==OrderType.asc?index++:index--);
            else session.getSQLQuery(true).update("insert into "+table+"("+collectionColumn+","+memberColumn+","+orderColumn+") values(:1,:2,(select nvl("+(orderType==OrderType.asc?"max":"min")+"("+orderColumn+")"+(orderType==OrderType.asc?"+":"-")+"1,0) from "+table+" where "+collectionColumn+"=:1 and "+orderColumn+" is not null))",value,key);
        }
    }

    @Override
    protected boolean delete(Object o) throws PersistenceException{
        // Success means at least one join row was deleted.
        boolean success=session.getSQLQuery(true).update("delete from "+table+" where "+collectionColumn+"=: and "+memberColumn+"=:",value,session.getKey(o))>0;
        if(success){
            // Removal from the loaded list depends on the element type's equals.
            if(isLoaded()) getRealCollection().remove(o);
            try {
                List<ManyToManyMap> memberMaps=getReverseMemberMaps();
                if(memberMaps!=null){
                    for(ManyToManyMap map:memberMaps){
                        Object list=map.get(o);
                        if(list instanceof MiddleTableCollection){
                            MiddleTableCollection lazyCollection=(MiddleTableCollection)list;
                            // Unloaded reverse collections are left alone; they read the table
                            // when loaded.
                            if(lazyCollection.isLoaded()) {
                                if (session.inCache(lazyCollection.elementType, value)) {
                                    lazyCollection.getRealCollection().remove(session.load(lazyCollection.elementType, value));
                                } else {
                                    // With no cached owner, a blank instance of the owner type is
                                    // built with only its first key field set to `value`. Whether
                                    // it removes anything depends on how that type's equals
                                    // compares instances.
                                    Object key = lazyCollection.elementType.newInstance();
                                    ((ColumnMap) session.getManager().getEntityMap(lazyCollection.elementType).getKeyFields().get(0)).set(key, value);
                                    lazyCollection.getRealCollection().remove(key);
                                }
                            }
                        }
                    }
                }
            }catch (Exception ex){
                throw new PersistenceRuntimeException(ex);
            }
        }
        return success;
    }

    @Override
    protected void deleteAll() throws PersistenceException{
        // Removes every link of this owner, then clears other cached collections over the same
        // table, whose contents may now be stale.
        session.getSQLQuery(true).update("delete from "+table+" where "+collectionColumn+"=:",value);
        clearRefs();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        // The single-statement path is only used when c can supply an id subquery and this
        // collection has no loaded list to keep in sync.
        if(c instanceof EntityLazyCollection&&!isLoaded()){
            EntityLazyCollection lazyCollection=(EntityLazyCollection)c;
            boolean flag;
            try{
                StringBuilder sql=new StringBuilder("insert into ");
                // The column order matches the select list built below: c's id column first, then
                // the added ":" for the owner key.
                sql.append(table).append("(").append(memberColumn).append(",").append(collectionColumn).append(") ");
                SelectSqlStruct struct=new SelectSqlStruct(lazyCollection.getIdsSql());
                struct.addSelect(new Field(":"));
                // Ids already linked to this owner are excluded, so existing members are not
                // inserted twice.
                StringBuilder where=new StringBuilder("(").append(struct.getWhere()).append(") and ");
                where.append(((Field)struct.getSelects().get(0)).getField());
                where.append(" not in (select ").append(memberColumn);
                where.append(" from ").append(table);
                where.append(" where ").append(collectionColumn).append("=:)");
                struct.setWhere(where.toString());
                sql.append(struct.getSql());
                // Placeholders occur as the selected owner key, then c's own parameters, then the
                // owner key in the not-in subquery. For example, c's [p] becomes [value, p,
                // value].
                Object[] parameters0=lazyCollection.getIdsSqlParmeters();
                Object[] parameters=new Object[parameters0.length+2];
                parameters[0]=value;
                System.arraycopy(parameters0,0,parameters,1,parameters0.length);
                parameters[parameters.length-1]=value;
                // True when any row was inserted, that is, when at least one id from c was new.
                flag=session.getSQLQuery(true).update(sql.toString(),parameters)>0;
            }catch (PersistenceException ex){
                throw new PersistenceRuntimeException(ex);
            }
            clearRefs();
            return flag;
        }
        return super.addAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if(c instanceof EntityLazyCollection&&!isLoaded()){
            EntityLazyCollection lazyCollection=(EntityLazyCollection)c;
            boolean flag;
            try{
                // Deletes this owner's links whose member key is among c's ids. Parameters are the
                // owner key followed by c's parameters, in placeholder order.
                StringBuilder sql=new StringBuilder("delete from ").append(table);
                sql.append(" where ").append(collectionColumn).append("=:");
                sql.append(" and ").append(memberColumn).append(" in (");
                sql.append(lazyCollection.getIdsSql()).append(")");
                Object[] parameters0=lazyCollection.getIdsSqlParmeters();
                Object[] parameters=new Object[parameters0.length+1];
                parameters[0]=value;
                System.arraycopy(parameters0,0,parameters,1,parameters0.length);
                flag=session.getSQLQuery(true).update(sql.toString(),parameters)>0;
            }catch (PersistenceException ex){
                throw new PersistenceRuntimeException(ex);
            }
            clearRefs();
            return flag;
        }
        return super.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        if(c instanceof EntityLazyCollection&&!isLoaded()){
            EntityLazyCollection lazyCollection=(EntityLazyCollection)c;
            boolean flag;
            try{
                // Same shape as removeAll but with not in, so every link to an id outside c is
                // deleted.
                StringBuilder sql=new StringBuilder("delete from ").append(table);
                sql.append(" where ").append(collectionColumn).append("=:");
                sql.append(" and ").append(memberColumn).append(" not in (");
                sql.append(lazyCollection.getIdsSql()).append(")");
                Object[] parameters0=lazyCollection.getIdsSqlParmeters();
                Object[] parameters=new Object[parameters0.length+1];
                parameters[0]=value;
                System.arraycopy(parameters0,0,parameters,1,parameters0.length);
                flag=session.getSQLQuery(true).update(sql.toString(),parameters)>0;
            }catch (PersistenceException ex){
                throw new PersistenceRuntimeException(ex);
            }
            clearRefs();
            return flag;
        }
        return super.retainAll(c);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        if(c instanceof EntityLazyCollection&&!isLoaded()){
            EntityLazyCollection lazyCollection=(EntityLazyCollection)c;
            try{
                SelectSqlStruct struct=new SelectSqlStruct(lazyCollection.getIdsSql());
                // Looks for an id from c that is not linked to this owner; containsAll holds
                // exactly when no such id exists, so an empty c gives true.
                StringBuilder sql=new StringBuilder("exists from ").append(struct.getFrom());
                sql.append(" where (");
                sql.append(struct.getWhere());
                sql.append(") and ");
                sql.append(((Field)struct.getSelects().get(0)).getField());
                sql.append(" not in (select ");
                sql.append(memberColumn);
                sql.append(" from ").append(table);
                sql.append(" where ").append(collectionColumn).append("=:)");
                // Here c's parameters come first and the owner key last, matching the order of
                // placeholders in the text.
                Object[] parameters0=lazyCollection.getIdsSqlParmeters();
                Object[] parameters=new Object[parameters0.length+1];
                System.arraycopy(parameters0,0,parameters,0,parameters0.length);
                parameters[parameters.length-1]=value;
                return !session.getSQLQuery(true).exists(session.getDialect().getExistsSql(sql.toString()),parameters);
            }catch (PersistenceException ex){
                throw new PersistenceRuntimeException(ex);
            }
        }
        return super.containsAll(c);
    }

    /**
     * Drops cached contents of every other collection on the same table, whatever its direction,
     * keeping this one (compared by equals).
     */
    private void clearRefs(){
        Map<Class,Map<Object,Object>> map=((RealSession)session).getCacheMap();
        if(map!=null){
            Map<Object,Object> m=map.get(MiddleTableCollection.class);
            if(m!=null){
                Iterator<Map.Entry<Object,Object>> iterator=m.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<Object,Object> entry=iterator.next();
                    MiddleTableCollection c=(MiddleTableCollection)entry.getKey();
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the cache map.
                    if(c.table.equals(table)&&!c.equals(this)) iterator.remove();
                }
            }
        }
    }

    @Override
    public Collection<E> load() throws PersistenceException {
        EntityMap<?> entityMap=session.getManager().getEntityMap(elementType);
        // The join matches the member table's first key column only, so a multi-column key is
        // joined on its first column.
        String keyColumn=((ColumnMap)entityMap.getKeyFields().get(0)).getColumn();
        // The where clause on t leaves only rows linked to this owner, despite the left join.
        if(orderColumn==null) return (Collection)session.getOQLQuery().queryCollection("select b from "+elementType.getName()+" b left join ["+table+"] t on b.["+keyColumn+"]=t."+memberColumn+" where t."+collectionColumn+"=:",collectionType,value);
        return (Collection)session.getOQLQuery().queryCollection("select b from "+elementType.getName()+" b left join ["+table+"] t on b.["+keyColumn+"]=t."+memberColumn+" where t."+collectionColumn+"=: order by t."+orderColumn+" "+(orderType==OrderType.asc?"asc":"desc"),collectionType,value);
    }

    /**
     * The query text, result id type and collection type are taken from the first uncached
     * collection and reused for all others. The list is therefore expected to hold collections of
     * a single mapping.
     */
    public static void load(List<MiddleTableCollection> collections,RealSession session) throws PersistenceException {
        String oql=null;
        Map<Object,MiddleTableCollection> collectionMap=null;
        List<Object> idValues=null;
        Map<Integer,Class> resultTypes=null;
        Class<? extends Collection> collectionType=null;
        OQLQuery query=session.getOQLQuery();
        for(MiddleTableCollection collection:collections){
            if(!session.inCache(EntityListCollection.class,collection)){
                Object value=collection.value;
                if(oql==null){
                    EntityMap<?> entityMap=session.getManager().getEntityMap(collection.elementType);
                    String keyColumn=((ColumnMap)entityMap.getKeyFields().get(0)).getColumn();
                    if(collection.orderColumn==null){
                        oql="select t."+collection.collectionColumn+",b from "+collection.elementType.getName()+" b left join ["+collection.table+"] t on b.["+keyColumn+"]=t."+collection.memberColumn+" where t."+collection.collectionColumn+" in :";
                    }else{
                        oql="select t."+collection.collectionColumn+",b from "+collection.elementType.getName()+" b left join ["+collection.table+"] t on b.["+keyColumn+"]=t."+collection.memberColumn+" where t."+collection.collectionColumn+" in : order by t."+collection.orderColumn+" "+(collection.orderType==OrderType.asc?"asc":"desc");
                    }
                    idValues=new ArrayList<Object>();
                    collectionMap=new HashMap<Object,MiddleTableCollection>();
                    // Column 0 is read as the owner key's class, so returned ids match the keys of
                    // collectionMap.
                    Class idType=value.getClass();
                    resultTypes=Collections.<Integer, Class>singletonMap(0,idType);
                    collectionType=collection.collectionType;
                }
                idValues.add(value);
                collectionMap.put(value,collection);
                // Ids are sent in batches of 500. For example, 1200 collections give 500 and 500
                // here, and 200 in the final call below.
                if(idValues.size()==500){
                    query.setResultTypes(resultTypes);
                    load(oql,session,idValues,collectionMap,collectionType);
                    //每批加载后重新开始收集
                    idValues=new ArrayList<Object>();
                    collectionMap=new HashMap<Object,MiddleTableCollection>();
                }
            }
        }
        // Loads whatever is left after the last full batch; idValues stays null if every
        // collection was already cached.
        if(idValues!=null&&!idValues.isEmpty()){
            query.setResultTypes(resultTypes);
            load(oql,session,idValues,collectionMap,collectionType);
        }
    }

    private static void load(String oql,RealSession session,List<Object> idValues,Map<Object,MiddleTableCollection> collectionMap,Class<? extends Collection> collectionType) throws PersistenceException {
        OQLQuery query=session.getOQLQuery();
        // Each record is [owner key, member entity], grouped below by owner key.
        List<Object[]> list=query.query(oql,idValues);
        Map<Object,Collection<Object>> realCollections=new HashMap<Object,Collection<Object>>(idValues.size());
        for(Object[] record:list){
            Object idValue=record[0];
            Collection<Object> collection=realCollections.get(idValue);
            if(collection==null){
                // On the first record for an owner, its collection is created and cached. Removing
                // the owner from collectionMap marks it as having rows.
                realCollections.put(idValue,collection=OQLQuery.createCollection(collectionType));
                MiddleTableCollection entityListCollection=collectionMap.remove(idValue);
                session.putCache(MiddleTableCollection.class,entityListCollection,collection);
            }
            collection.add(record[1]);
        }
        for(MiddleTableCollection entityValueMap:collectionMap.values()){
            // Owners left in the map had no rows; they get an empty cached collection so they are
            // not queried again.
            session.putCache(MiddleTableCollection.class,entityValueMap,OQLQuery.createCollection(collectionType));
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity of a collection is its mapping plus owner key, because the session cache uses
        // it as a key.
        if(this==o) return true;
        if(o==null||getClass()!=o.getClass()) return false;
        if(!super.equals(o)) return false;
        MiddleTableCollection that=(MiddleTableCollection)o;
        return orderType==that.orderType&&collectionColumn.equals(that.collectionColumn)&&memberColumn.equals(that.memberColumn)&&(orderColumn!=null?orderColumn.equals(that.orderColumn):that.orderColumn==null)&&table.equals(that.table)&&(value!=null?value.equals(that.value):that.value==null);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, null-tolerant for the order column, order type and
        // owner key.
        int result=super.hashCode();
        result=31*result+table.hashCode();
        result=31*result+collectionColumn.hashCode();
        result=31*result+memberColumn.hashCode();
        result=31*result+(orderColumn!=null?orderColumn.hashCode():0);
        result=31*result+(orderType!=null?orderType.hashCode():0);
        result=31*result+(value!=null?value.hashCode():0);
        return result;
    }

    public String getTable() {
        return table;
    }

    public String getCollectionColumn() {
        return collectionColumn;
    }

    public String getMemberColumn() {
        return memberColumn;
    }

    public Object getValue() {
        return value;
    }

    public String getOrderColumn() {
        return orderColumn;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    /**
     * Resetting index makes create-mode positions start again at 0.
     */
    public void setCreate(boolean create) {
        this.create = create;
        this.index = 0;
    }

    public List<ManyToManyMap> getReverseMemberMaps() throws PersistenceException {
        // The scan runs at most once: afterwards the field is either a filled list or null, and
        // neither is EMPTY.
        if(reverseMemberMaps==EMPTY){
            for(ManyToManyMap memberMap:session.getManager().getEntityMap(elementType).getMembers(ManyToManyMap.class)){
                // A member counts as reverse when it uses this table with this collection's member
                // column as its join column.
                if(memberMap.getTable().equals(table)&&memberMap.getJoinColumn().equals(memberColumn)){
                    if(reverseMemberMaps==EMPTY) reverseMemberMaps=new ArrayList<ManyToManyMap>();
                    reverseMemberMaps.add(memberMap);
                }
            }
            if(reverseMemberMaps==EMPTY) reverseMemberMaps=null;
        }
        return reverseMemberMaps;
    }

    @Override
    protected String getIdsSql() throws PersistenceException {
        // Used as a subquery by other collections' bulk operations; its single placeholder is
        // filled by getIdsSqlParmeters.
        return "select "+memberColumn+" from "+table+" where "+collectionColumn+"=:";
    }

    @Override
    protected Object[] getIdsSqlParmeters() throws PersistenceException {
        return new Object[]{value};
    }
}
