/*
 * Holds the mapping of one entity class to a table: its key fields and its members, indexed by
 * field name, by MemberMap class and by referenced column. Members are registered with
 * addMemberMap, then init runs once to split the table name, bind keys, initialise each member,
 * drop members that refuse to initialise, settle the optimized flag and freeze the indexes; after
 * that addMemberMap fails. Session code then uses create, the key getters, getUpdate and the
 * lifecycle hooks, which call each member before firing the matching listeners.
 */
package net.galnenia.thunwind.map;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.ComplexValue;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.BeanProxy;
import net.galnenia.thunwind.EntityFactory;
import net.galnenia.thunwind.IdUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.ProxyBean;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.SysValue;
import net.galnenia.thunwind.util.UpdateStruct;

public final class EntityMap<T>
{
	/**
	 * Event names accepted by addListener and fired by the lifecycle hooks below.
	 */
	public final static String BEFOREADD    = "beforeAdd";
	public final static String AFTERADD     = "afterAdd";
	public final static String BEFOREUPDATE = "beforeUpdate";
	public final static String AFTERUPDATE  = "afterUpdate";

	private Class<T>            type;
	private String              table;

	private String              catalog;
	private String              schema;
	private String              simpleTable;

	/**
	 * Key field names in declared order; keyColumns holds the matching ColumnMaps after init.
	 */
	private List<String>        keys;
	private String              name;
	/**
	 * Null means undecided; init settles it to true or false, and create uses it to choose proxy
	 * or plain instantiation.
	 */
	private Boolean              optimized;

	/**
	 * Field name to member; made read-only by init.
	 */
	private Map<String ,MemberMap>  members = new HashMap<String, MemberMap>();
	private boolean                 inited;
	/**
	 * Members grouped by their exact runtime class, for getMembers(Class).
	 */
	private final Map<Class<? extends MemberMap>, Collection<MemberMap>>  memberLists = new HashMap<Class<? extends MemberMap>, Collection<MemberMap>>();
	/**
	 * Key members first, then the rest; built by init.
	 */
	private List<MemberMap>         memberList;
	/**
	 * Column name to the members that reference it, for getMember(String, Class) and
	 * getMembers(String).
	 */
	private final Map<String, Collection<MemberMap>> columnMemberLists = new HashMap<String, Collection<MemberMap>>();
	private List<ColumnMap>         keyColumns;
	/**
	 * Fields already indexed by column, so init can index the rest without duplicates; dropped
	 * once init completes.
	 */
	private Set<String>             fitedFields = new HashSet<String>();
	/**
	 * Event name to listeners, created on the first addListener; lists are replaced, not changed
	 * in place.
	 */
	private Map<String, List<PersistenceListener<?>>> listenerMap;

	//全文检索部分
	private boolean fullTextAll;
	private boolean fullTextStored;
	private boolean fullTextSortable;
	private String fullTextPartitionField;
	private boolean fullTextGlobalIndex;
	private int fullTextPartitionCount;
	private String fullTextDeleteTable;
	private Method fullTextable;

	public EntityMap(final Class<T> type, final String table, final String[] keys, final Boolean optimized) throws PersistenceException
	{
		if (type == null)
			throw new NullPointerException();
		if (keys == null || keys.length == 0)
			throw new PersistenceException("keys cannot be empty in " + type.getName());
		if (! isEntityType(type))
			throw new PersistenceException(type.getName() + " cannot be a entry class");
		String trimTable      = table;
		if (trimTable != null)
			trimTable         = trimTable.trim();
		this.type             = type;
		this.table            = trimTable;
		this.keys             = Collections.unmodifiableList(Arrays.asList(keys));
		this.optimized        = optimized;
		this.name             = type.getSimpleName();
    }

	public EntityMap(final Class<T> type, final String[] keys) throws PersistenceException
	{
		// Plain form: no table name and optimized forced to true.
		this(type, null, keys, true);
	}

	public String getTable()
	{
		return table;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public String getSchema()
	{
		return schema;
	}

	public String getSimpleTable()
	{
		return simpleTable;
	}

	public List<String> getKeys()
	{
		return keys;
	}

	public Map<String, MemberMap> getMembers()
	{
		return members;
	}

	public MemberMap getMember(String field)
	{
		return members.get(field);
	}

    public List<MemberMap> getMemberList()
	{
        return memberList;
    }

	public void addMemberMap(final MemberMap member) throws PersistenceException
	{
		// Registration is closed once init has run.
		if (inited)
			throw new PersistenceException("entity map " + this.type.getName() + " is initialized");
		members.put(member.getField(), member);
		Class<? extends MemberMap> type = member.getClass();
		Collection<MemberMap> memberList = memberLists.get(type);
		if (memberList == null)
		{
			memberList = new ArrayList<MemberMap>();
			memberLists.put(type, memberList);
		}
		memberList.add(member);
		fitColumn(member);
	}

	private void fitColumn(MemberMap member)
	{
		// Members with no referenced columns yet are left for init to index after they have been
		// initialised.
		List<String> columns = member.getRefColumns();
		if (columns != null)
		{
			fitedFields.add(member.getField());
			for (String column : columns)
			{
				Collection<MemberMap> memberList = columnMemberLists.get(column);
				if (memberList == null)
				{
					memberList = new ArrayList<MemberMap>();
					columnMemberLists.put(column, memberList);
				}
				memberList.add(member);
			}
		}
	}

	public <M extends MemberMap> Collection<M> getMembers(final Class<M> type)
	{
		// Lookup is by exact class, so members of a subclass are not returned; an unregistered
		// class gives an empty set.
		Collection<M> members = (Collection<M>)memberLists.get(type);
		if (members == null)
			members = Collections.emptySet();
		return members;
    }

	/**
	 * 通过数据库列获取地图成员
	 * @param column    列名
	 * @param type		地图类型
	 * @param <M>		地图类型
	 * @return	数据库列所指向的地图成员,未找到返回null
	 */
	public <M extends MemberMap> M getMember(final String column, final Class<M> type)
	{
		Collection<MemberMap> memberMaps = columnMemberLists.get(column);
		if (memberMaps != null)
		{
			for (MemberMap member : memberMaps)
			{
				// Exact class match only; among several members on the same column, the first
				// registered of that class wins.
				if (member.getClass()  == type)
					return (M) member;
			}
		}
		return null;
    }

	public MemberMap getChainMember(String memberChain, PersistenceManager manager) throws PersistenceException
	{
		EntityMap  entityMap = this;
		StringBuilder buffer = new StringBuilder();
		// Walks a dotted chain one segment at a time, e.g. "owner.city": "owner" must be a
		// ToOneMap, whose type's EntityMap then resolves "city". A MapMap segment ends the walk
		// and is returned even if segments remain. buffer holds the path walked so far for error
		// messages.
		while (true)
		{
			int index = memberChain.indexOf(".");
			if (index >= 0)
			{
				String name = memberChain.substring(0, index);
				if (buffer.length() > 0)
					buffer.append(".");
				buffer.append(name);
				memberChain = memberChain.substring(index + 1);
				MemberMap memberMap = entityMap.getMember(name);
				if (memberMap == null)
					throw new PersistenceException("could not access property " + buffer + " in " + type.getName());
				if (memberMap instanceof MapMap)
					return memberMap;
				if (!(memberMap instanceof ToOneMap) )
					throw new PersistenceException("property " + buffer + " in " + type.getName() + " is not a to one map");
				entityMap = manager.getEntityMap(memberMap.getType());
			}
			else
			{
				MemberMap memberMap = entityMap.getMember(memberChain);
				if (memberMap == null)
				{
					if (buffer.length() > 0)
						buffer.append(".");
					buffer.append(memberChain);
					throw new PersistenceException("could not access property " + buffer + " in " + type.getName());
				}
				return memberMap;
			}
		}
	}

    /**
     * Returns null for a column that no member references.
     */
    public synchronized Collection<MemberMap> getMembers(String column)
    {
        return columnMemberLists.get(column);
    }

	public List<ColumnMap> getKeyFields()
	{
		return keyColumns;
	}

	public Class<T> getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public boolean isOptimized()
	{
		return optimized;
	}

	public boolean isFullTextAll()
	{
		return fullTextAll;
	}

	public void setFullTextAll(boolean fullTextAll)
	{
		this.fullTextAll = fullTextAll;
	}

	public boolean isFullTextStored()
	{
		return fullTextStored;
	}

	public void setFullTextStored(boolean fullTextStored)
	{
		this.fullTextStored = fullTextStored;
	}

	public boolean isFullTextSortable()
	{
		return fullTextSortable;
	}

	public void setFullTextSortable(boolean fullTextSortable)
	{
		this.fullTextSortable = fullTextSortable;
	}

	public String getFullTextPartitionField()
	{
		return fullTextPartitionField;
	}

	public void setFullTextPartitionField(String fullTextPartitionField)
	{
		this.fullTextPartitionField = fullTextPartitionField;
	}

	public ColumnMap getFullTextPartitionMember()
	{
		return StringUtils.isEmpty(fullTextPartitionField) ? null : (ColumnMap) getMember(fullTextPartitionField);
	}

	public boolean isFullTextGlobalIndex()
	{
		return fullTextGlobalIndex;
	}

	public void setFullTextGlobalIndex(boolean fullTextGlobalIndex)
	{
		this.fullTextGlobalIndex = fullTextGlobalIndex;
	}

	public int getFullTextPartitionCount()
	{
		return fullTextPartitionCount;
	}

	public void setFullTextPartitionCount(int fullTextPartitionCount)
	{
		this.fullTextPartitionCount = fullTextPartitionCount;
	}

	public String getFullTextDeleteTable()
	{
		return fullTextDeleteTable;
	}

	public void setFullTextDeleteTable(String fullTextDeleteTable)
	{
		this.fullTextDeleteTable = fullTextDeleteTable;
	}

	public Method getFullTextable()
	{
		return fullTextable;
	}

	public void setFullTextable(Method fullTextable)
	{
		this.fullTextable = fullTextable;
	}

	public void init(PersistenceManager manager) throws PersistenceException
    {
		if (inited)
			throw new PersistenceException("entity map " + type.getName() + " is initialized");
		TableNameMapper mapper = manager.getTableNameMapper();
		if (mapper != null)
			table         = mapper.getTableName(table, type, manager);
		// Table name parts: "users" gives only simpleTable; "a.users" puts "a" in schema if the
		// dialect supports schemas, else in catalog; "db.dbo.users" gives catalog "db", schema
		// "dbo" and simpleTable "users". More than three parts leaves all three unset.
		String[] ss = table.split("\\.");
		if (ss.length == 1)
		{
			catalog      = null;
			schema       = null;
			simpleTable  = table;
		}
		if (ss.length == 2)
		{
			if (manager.getDialect().isSupportSchema())
			{
				catalog      = null;
				schema       = ss[0];
			}
			else
			{
				catalog      = ss[0];
				schema       = null;
			}
			simpleTable   = ss[1];
		}
		else if (ss.length == 3)
		{
			catalog   = ss[0];
			schema    = ss[1];
			simpleTable = ss[2];
		}
        if (StringUtils.isEmpty(table))
            throw new PersistenceException("table cannot be empty:" + type.getName());
        // Each key must name a ColumnMap member, which is flagged as a key; anything else fails
        // init.
        keyColumns    = new ArrayList<ColumnMap>(keys.size());
        for (String key : keys)
		{
			MemberMap memberMap = members.get(key);
			if (memberMap instanceof ColumnMap)
			{
				ColumnMap column = (ColumnMap)memberMap;
				keyColumns.add(column);
				column.setKey(true);
			}
			else
				throw new PersistenceException("key field " + key + " in " + type.getName() + " is not defined");
		}
		if (keyColumns.isEmpty())
			throw new PersistenceException("");
		keyColumns = Collections.unmodifiableList(keyColumns);
		int writableMemberCount = 0;
        for (Iterator<Map.Entry<String, MemberMap>> iterator = members.entrySet().iterator(); iterator.hasNext();)
		{
            MemberMap member = iterator.next().getValue();
			// A member whose init returns false is removed from all three indexes.
			if (member.init(this, manager))
			{
				// Members that only know their referenced columns after init are indexed now.
				if (member.getRefColumns() != null && !fitedFields.contains(member.getField()) )
					fitColumn(member);
				// A lazy value member forces optimized on, even when it was set to false.
				if ((optimized == null || !optimized) && member instanceof ValueMemberMap && member.isLazy())
					optimized = true;
				// While still undecided, a LOB column forces optimized on; otherwise writable
				// members are counted.
				if (optimized == null)
				{
					if (member instanceof ColumnMap && ((ColumnMap) member).isLob())
						optimized = true;
					else if (!member.isReadOnly())
						writableMemberCount ++;
				}
			}
			else
			{
                iterator.remove();
				memberLists.get(member.getClass()).remove(member);
				if (fitedFields.contains(member.getField()) )
				{
					for (String column : member.getRefColumns())
					{
						Collection<MemberMap> memberList = columnMemberLists.get(column);
						memberList.remove(member);
					}
				}
			}
        }
		for (Map.Entry<Class<? extends MemberMap>, Collection<MemberMap>> entry : memberLists.entrySet())
			entry.setValue(Collections.unmodifiableCollection(entry.getValue()));
		// Undecided entities are optimized when they have more than three writable members, e.g.
		// four writable, non-LOB, non-lazy columns give true and three give false.
		if (optimized == null)
			optimized = writableMemberCount > 3;
        members       = Collections.unmodifiableMap(members);
        fitedFields   = null;
        inited        = true;
		// Key members come first in key order, followed by the others in the map's iteration
		// order.
		this.memberList = new ArrayList<MemberMap>(members.size());
		this.memberList.addAll(keyColumns);
		for (MemberMap memberMap : members.values())
		{
			if (!keys.contains(memberMap.getField()))
				this.memberList.add(memberMap);
		}
    }

	public static boolean isEntityType(Class<?> type)
	{
		// Rejects base types, collections, maps, arrays, interfaces, Class and Object.
		return !DataConvert.isBaseType(type) && !Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type)
				&& !type.isArray() && ! type.isInterface() && type != Class.class &&  type !=  Object.class;
    }


	/**
	 * 初始化Bean
	 * @param bean
	 * @param session
	 * @throws PersistenceException
	 */
	public void initBean(Object bean, Session session) throws PersistenceException
	{
		// Keys are initialised before the other members so those members see key values already
		// set; BEFOREADD listeners run last.
		for (ColumnMap columnMap : keyColumns)
			columnMap.initValue(bean, this, session);
		for (MemberMap memberMap : members.values())
		{
			if (keyColumns.contains(memberMap))
				continue;
			memberMap.initValue(bean, this, session);
		}
		invokeEvent(BEFOREADD, bean, session);
	}

	/**
	 * 增加之后处理
	 *
	 * @param bean 实体实例
	 * @param session 会话
	 * @throws PersistenceException 异常
	 */
	public void afterAdd(Object bean, Session session) throws PersistenceException
	{
		// Same key-first order as initBean, ending with the AFTERADD listeners.
		for (ColumnMap columnMap : keyColumns)
			columnMap.afterAdd(bean, this, session);
		for (MemberMap memberMap : members.values())
		{
			if (keyColumns.contains(memberMap))
				continue;
			memberMap.afterAdd(bean, this, session);
		}
		invokeEvent(AFTERADD, bean, session);
	}

	/**
	 * 更新之前处理
	 */
	public void beforeUpdate(Object bean, Session session) throws PersistenceException
	{
		invokeEvent(BEFOREUPDATE, bean, session);
	}

	/**
	 * 更新之后处理
	 */
	public void afterUpdate(Object bean, Session session) throws PersistenceException
	{
		// Every member is notified, without key-first ordering, before the AFTERUPDATE listeners
		// run.
		for (MemberMap memberMap : members.values())
			memberMap.afterUpdate(bean, this, session);
		invokeEvent(AFTERUPDATE, bean, session);
	}

	public T create(final Session session) throws PersistenceException
    {
		try
		{
			EntityFactory factory = session.getManager().getEntityFactory();
			// Optimized entities come from the manager's EntityFactory if one is set, else from
			// BeanProxy; others are built by reflection through the no-argument constructor. Any
			// failure is wrapped in PersistenceException.
			return (T) (optimized ? (factory != null ? factory.createEntity(this, session) : BeanProxy.createObject(this, session))
					//优化实现，增强类实现，本机对象实现
					: type.newInstance());//普通java实现
		}
		catch (Exception ex)
		{
			throw new PersistenceException("create bean for " + type.getName() + " failed", ex);
		}
    }

    public Object getKey(final Object bean) throws PersistenceException
    {
        int n = keys.size();
        // A single key is returned as is; several are wrapped in a ComplexValue in key order. Any
        // null key part throws.
        if (n == 1)
		{
            Object value = keyColumns.get(0).get(bean);
            if (value == null)
                throw new PersistenceException("entity has null key value,type:" + type.getName());
            return value;
        }
		else
		{
            Object[] objs = new Object[n];
            for (int i = 0; i < n; i++)
			{
                Object value = keyColumns.get(i).get(bean);
                if (value == null)
                    throw new PersistenceException("entity has null key value ,type:" + type.getName() +",field:" + keyColumns.get(i).getField());
				objs[i] = value;
            }
            return new ComplexValue(objs);
        }
    }

    public Object fetchKey(final Object bean) throws PersistenceException
    {
        int n = keys.size();
        if (n == 1)
		{
            Object value          = keyColumns.get(0).get(bean);
            // Like getKey but returns null instead of throwing, and treats values that SysValue
            // reports as null the same as null; with several keys, one such part makes the whole
            // result null.
            if (value != null && SysValue.isNull(value))
                value             = null;
            return value;
        }
		else
		{
            Object[] objs    = new Object[n];
            for (int i = 0; i < n; i++)
			{
                Object value = keyColumns.get(i).get(bean);
                if (value == null || SysValue.isNull(value))
                    return null;
                objs[i]      = value;
            }
            return new ComplexValue(objs);
        }
    }

    public Object[] getKeyArray(Object bean) throws PersistenceException
    {
        // Raw key values in key order, with no null check.
        int n               = keys.size();
        Object[] result     = new Object[n];
        for (int i = 0; i < n; i++)
            result[i]       = keyColumns.get(i).get(bean);
        return result;
    }

	public UpdateStruct getUpdate(final Object bean, final int type, final Session session) throws PersistenceException
	{
		Set<String> modifieds = null;
		// For a non-zero type on a ProxyBean, the bean's modified field names are passed on, as an
		// empty set when it reports none; otherwise null is passed.
		if (type != 0 && bean instanceof ProxyBean)
		{
			modifieds         = ((ProxyBean)bean).getModifieds$();
			if (modifieds     == null)
				modifieds     = Collections.emptySet();
		}
		UpdateStruct updateStruct = new UpdateStruct(table, type, modifieds);
		for (MemberMap member : members.values())
		{
			// Read-only members contribute nothing to the update.
			if (!member.isReadOnly())
				member.getUpdate(updateStruct, bean, this, session);
		}

		//key 处理
		if (type != 2 && (type == 0 || updateStruct.getColumns() != null ) )
		{
			for (ColumnMap key : keyColumns)
			{
				Object value = key.get(bean);
				if (value == null)
				{
					if (type == 0 && IdUtils.isIdentity(key.getIdInfo()))
					{
						updateStruct.setTransaction(true);
						continue;
					}
					else
						throw new PersistenceException("key " + key.getField() + " in " + this.type.getName() + " is null");
				}
				updateStruct.addKey(key.getColumn(), value);
			}
		}
		else if(type != 0 && updateStruct.getColumns() == null )
			return null;
		return updateStruct;
    }


    /**
     * Copy-on-write: the first listener is stored in a singleton list and each later one produces
     * a new list, so a list handed to invokeEvent is never changed while it is iterated.
     */
    public synchronized void addListener(PersistenceListener<?> listener, String event)
    {
        if (listenerMap == null)
            listenerMap = new HashMap<String, List<PersistenceListener<?>>>();
        List<PersistenceListener<?>> listeners = listenerMap.get(event);
        if (listeners == null)
            listenerMap.put(event, Collections.<PersistenceListener<?>>singletonList(listener));
        else
        {
            List<PersistenceListener<?>> listeners1 = new ArrayList<PersistenceListener<?>>(listeners.size() + 1);
            listeners1.addAll(listeners);
            listeners1.add(listener);
            listenerMap.put(event, listeners1);
        }
    }

    private synchronized List<PersistenceListener<?>> getListeners(String event)
    {
        return listenerMap.get(event);
    }

    /**
     * Listeners run in registration order; the first exception is wrapped in PersistenceException
     * and stops the rest.
     */
    public void invokeEvent(String event, Object entity, Session session) throws PersistenceException
    {
        if (listenerMap != null)
        {
            List<PersistenceListener<?>> listeners = getListeners(event);
            if (listeners != null)
            {
                for (PersistenceListener listener : listeners)
                {
                    try
                    {
                        listener.invoke(entity, session);
                    }
					catch (Exception ex)
					{
                        throw new  PersistenceException(ex);
                    }
                }
            }
        }
    }
}
