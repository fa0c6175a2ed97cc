/*
 * Maps an entity field that holds a list of other entities linked through a column, turning a
 * plain collection on the bean into an EntityListCollection keyed by an id. The constructors
 * normalise column and joinColumn, and init resolves the id type and column length once the owning
 * EntityMap exists. The per-bean hooks then create the collection either before insert with a
 * generated id (initValue through createValue) or after insert with a database identity
 * (afterAdd). getUpdate writes the collection's first value into column.
 */
package net.galnenia.thunwind.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.IdUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.RealSession;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.collection.EntityListCollection;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * 列表属性映射
 *
 */
public final class EntityListMap extends CollectionMap implements IdGeneratable
{
	/**
	 * Looked up among the owning entity's members; joinColumn is looked up in the element type's
	 * entity map and handed to each collection.
	 */
	private String       column;
	private String       joinColumn;
	private IdInfo       idInfo;
	private boolean      readOnly;
	/**
	 * Null until init resolves it; Object.class given to the constructor is treated as null.
	 */
	private Class        idType;
	private List<Order>  orders;

	public EntityListMap(String field, String column, String joinColumn)
	{
		// Shortest form: no id type or id info, lazy, writable and unordered.
		this(field, column, joinColumn, null, null, true, false, null);
	}

	public EntityListMap(String field, String column, String joinColumn, Class idType, IdInfo idInfo, boolean lazy,
						 boolean readOnly, String orderBy, OrderType orderType)
	{
		// A blank orderBy means no ordering; otherwise a single Order is built from it.
		this(field, column, joinColumn, idType, idInfo, lazy, readOnly, StringUtils.isEmpty(orderBy) ? null :
				Collections.singletonList(new Order(orderBy, orderType)));
	}

	public EntityListMap(String field, String column, String joinColumn, Class idType, IdInfo idInfo, boolean lazy,
						 boolean readOnly, List<Order> orders)
	{
		super(field, lazy);
		if (idType == Object.class)
			idType  = null;
		if (column != null)
			column  = column.trim();
		if (joinColumn != null)
			joinColumn = joinColumn.trim();
		// Either column stands in for the other, e.g. column "" and joinColumn "owner_id" gives
		// "owner_id" for both; only when both are blank do they stay empty, which init rejects.
		if (StringUtils.isEmpty(column) )
			column = joinColumn;
		else if (StringUtils.isEmpty(joinColumn))
			joinColumn = column;
		this.column        = column;
		this.joinColumn    = joinColumn;
		this.idType        = idType;
		this.idInfo        = idInfo;
		this.readOnly      = readOnly;
		// Only ArrayList inputs are wrapped read-only; any other list, including the singleton
		// from the other constructor, is stored as given.
		if (orders instanceof ArrayList)
			orders         = Collections.unmodifiableList(orders);
		this.orders        = orders;
	}

	public String getColumn()
	{
		return column;
	}

	public String getJoinColumn()
	{
		return joinColumn;
	}

	public IdInfo getIdInfo()
	{
		return idInfo;
	}

	public void setIdInfo(IdInfo idInfo)
	{
		this.idInfo = idInfo;
	}

	public int getLength()
	{
		// -1 signals that there is no id info and so no length.
		return idInfo == null ? -1 : idInfo.getLength();
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public Class getIdType()
	{
		return idType;
	}

	public List<Order> getOrders()
	{
		return orders;
	}

	public <T> boolean init(EntityMap<T> entityMap, PersistenceManager manager) throws PersistenceException
	{
		super.init(entityMap, manager);
		if (StringUtils.isEmpty(column) && StringUtils.isEmpty(joinColumn) )
			throw new PersistenceException("column and otherColumn cannot be empty all for list map:" + entityMap.getType().getName()
				 +"." + field);
		// The id type falls back in order: the owner's ColumnMap mapped to column, then the
		// element entity's ColumnMap for joinColumn, then String.
		if (idType == null)
		{
			ColumnMap columnMap = entityMap.getMember(column, ColumnMap.class);
			if (columnMap == null)
				columnMap = manager.getEntityMap(elementType).getMember(joinColumn, ColumnMap.class);
			if (columnMap != null)
				idType = columnMap.getType();
			else
				idType = String.class;
		}
		IdUtils.init(this, entityMap, manager);
		if (idInfo != null)
		{
			int length = idInfo.getLength();
			// A positive id length is copied onto the first owner ColumnMap whose column name
			// equals column, so that column is sized to fit the id.
			if (length > 0)
			{
				for (ColumnMap columnMap : entityMap.getMembers(ColumnMap.class))
				{
					if (columnMap.getColumn().equals(column))
					{
						columnMap.setLength(length);
						break;
					}
				}
			}
		}
		return true;
	}

    public List<String> getRefColumns()
    {
        return Collections.singletonList(column);
    }
	private EntityListCollection<?> createValue(Object bean, EntityMap<?> entityMap, Session session)  throws PersistenceException
	{
		// No collection is made before insert when id info is missing or the id is an identity;
		// identity ids are only read back in afterAdd.
		if (idInfo == null || IdUtils.isIdentity(idInfo))
			return null;
		Object value = get(bean);
		// An existing EntityListCollection is reused; a plain collection is replaced by a new one
		// carrying its elements, and the original is cached against the new collection in the
		// session.
		if (value == null || !(value instanceof EntityListCollection) )
		{
			Object id = IdUtils.getId(this, entityMap, session);
			// With no id, null is returned and the bean's field is left as it was.
			if (id != null)
			{
				EntityListCollection collection = createCollection(id, session);
				set(bean, collection);
				if (value != null)
				{
					collection.addAll((Collection)value);
					((RealSession)session).putCache(EntityListCollection.class, collection, value);
				}
				value = collection;
			}
			else
				value = null;
		}
		return (EntityListCollection) value;
	}

	public void initValue(Object bean, EntityMap entityMap, Session session) throws PersistenceException
	{
		createValue(bean, entityMap, session);
	}

	public void afterAdd(Object bean, EntityMap entityMap, Session session) throws PersistenceException
	{
		// Only identity ids are handled here; the id is read back from the dialect for this
		// entity's table and column after the row exists.
		if (IdUtils.isIdentity(idInfo))
		{
			Object value = get(bean);
			if (value == null || !(value instanceof EntityListCollection) )
			{
				Object id = session.getDialect().getIdentity(entityMap.getCatalog(), entityMap.getSchema(), entityMap.getSimpleTable(), column, idType, session);
				EntityListCollection collection = createCollection(id, session);
				set(bean, collection);
				if (value != null)
				{
					collection.addAll((Collection) value);
					((RealSession)session).putCache(EntityListCollection.class, collection, value);
				}
			}
		}
	}

	public void getUpdate(UpdateStruct updateStruct, Object bean, EntityMap entityMap, Session session) throws PersistenceException
	{
		Object value = get(bean);
		if (value != null)
		{
			if (value instanceof EntityListCollection)
			{
				EntityListCollection collection = (EntityListCollection) value;
				// The collection's first value is written as the column value.
				updateStruct.addColumn(column, collection.getValues()[0]);
			}
			else
			{
				// A plain collection is first turned into an EntityListCollection; if that yields
				// null, no column is added.
				EntityListCollection collection = createValue(bean, entityMap, session);
				if (collection != null)
					updateStruct.addColumn(column, collection.getValues()[0]);
			}
		}
		else if (IdUtils.isIdentity(idInfo))
		{
			updateStruct.setTransaction(true);
		}
	}

	public EntityListCollection createCollection(Object id, Session session)
	{
		return new EntityListCollection(elementType, joinColumn, id, (Class) type, orders, session);
	}
}
