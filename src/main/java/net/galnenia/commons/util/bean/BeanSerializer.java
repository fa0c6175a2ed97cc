/*
 * Walks an object graph recursively and dispatches each value by kind to abstract output hooks.
 * The kinds are null, scalar, throwable, collection, map, array or bean. Each nested value carries
 * a dotted path such as "order.items.price" and its own last segment. Maps and beans are emitted
 * as a beginSerializeBean call, then their entries with betweenSerializeBean before every entry
 * except the first, then endSerializeBean. Shared state is the config, an ignore list of exact
 * paths and a per-type property cache. The public serialize methods return this for chaining.
 */
package net.galnenia.commons.util.bean;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.BaseValue;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.UtilException;

/**
 * T is the concrete subclass, so chained calls keep the subclass type.
 */
public abstract class BeanSerializer<T extends BeanSerializer>
{
	/**
	 * Passed to BeanUtils.getProperties to choose which properties of a bean are serialized.
	 */
	private Filter<PropertyInfo> filter;
	/**
	 * Created on first lookup and keyed by the type's string form, so types with the same text
	 * share one property list.
	 */
	private Map<String, List<PropertyInfo>> propertyInfoMap;
	/**
	 * Paths are matched exactly, e.g. "user.password" skips only that nested property, not a
	 * root-level "password".
	 */
	private Collection<String> ignores;
	private BeanSerializeConfig config = DefaultBeanSerializeConfig.INSTANCE;

	protected BeanSerializer()
	{
	}

	protected BeanSerializer(Filter<PropertyInfo> filter)
	{
		this.filter = filter;
	}

	public BeanSerializeConfig getConfig()
	{
		return config;
	}

	public void setConfig(final BeanSerializeConfig config)
	{
		this.config = config;
	}

	public T serialize(Object bean) throws Exception
	{
		return serialize(bean, (Type) null);
	}

	public T serialize(Object bean, Type type) throws Exception
	{
		return serialize(bean, null, type);
	}

	/**
	 * Duplicate paths are kept; adding one twice has the same effect as once.
	 */
	public T addIgnore(String properties)
	{
		if(ignores == null)
		{
			ignores = new ArrayList<>();
		}
		ignores.add(properties);
		return (T) this;
	}

	public T serialize(Object bean, String properties) throws Exception
	{
		return serialize(bean, properties, null);
	}

	/**
	 * The last path segment becomes the property name, e.g. "order.items.price" gives "price",
	 * "name" gives "name", and null stays null.
	 */
	public T serialize(Object bean, String properties, Type type) throws Exception
	{
		String property = null;
		if(properties != null)
		{
			int index = properties.lastIndexOf('.');
			if(index >= 0)
			{
				property = properties.substring(index + 1);
			}
			else
			{
				property = properties;
			}
		}
		serialize(bean, properties, property, type, null, null);
		return (T) this;
	}

	/**
	 * The order of the checks matters: base types, byte and char arrays and BaseValue are caught
	 * before the Collection, Map and array branches.
	 */
	protected void serialize(Object bean, String properties, String property, Type type, PropertyInfo propertyInfo, Object parent) throws Exception
	{
		try
		{
			// A TypeValue is unwrapped into its value and declared type; a PropertyInfo is built
			// from the name only when none was passed and the name is non-empty.
			if(bean instanceof TypeValue)
			{
				TypeValue typeValue = (TypeValue) bean;
				bean = typeValue.getValue();
				type = typeValue.getType();
				if(propertyInfo == null && !StringUtils.isEmpty(property))
				{
					propertyInfo = new PropertyInfo(property, type);
				}
			}
			if(bean == null)
			{
				// A null is emitted when nulls are enabled or at the root (properties null), so a
				// null root always produces output.
				if(isSerializeNull() || properties == null)
				{
					serializeNull(properties, property, type);
				}
			}
			else
			{
				Class beanClass = BeanUtils.getRealClass(bean.getClass());
				if(type == null)
				{
					type = beanClass;
				}
				if(DataConvert.isBaseType(beanClass) || beanClass == char[].class || beanClass == byte[].class || BaseValue.class.isAssignableFrom(beanClass))
				{
					Object value;
					if(bean instanceof BaseValue)
					{
						// valueOf may return null, which then takes the same null rule as a plain
						// null bean.
						value = ((BaseValue) bean).valueOf();
					}
					else
					{
						value = bean;
					}
					if(value == null)
					{
						if(isSerializeNull() || properties == null)
						{
							serializeNull(properties, property, type);
						}
					}
					else
					{
						serializeValue(value, properties, property, type, propertyInfo);
					}
					return;
				}
				else if(bean instanceof Throwable)
				{
					serializeThrowable((Throwable) bean, properties, property);
				}
				else if(bean instanceof Collection)
				{
					Type collectionType = type;
					// The declared type supplies the element type only if it is itself a
					// collection type; e.g. an ArrayList held in a field declared Object uses its
					// runtime class instead.
					if(beanClass != type)
					{
						Class typeClass = BeanUtils.toClass(type);
						if(!Collection.class.isAssignableFrom(typeClass))
						{
							collectionType = beanClass;
						}
					}
					serializeCollection((Collection) bean, properties, property, BeanUtils.getCollectionElementType(collectionType), propertyInfo);
				}
				else if(bean instanceof Map)
				{
					Type mapType = type;
					if(beanClass != type)
					{
						Class typeClass = BeanUtils.toClass(type);
						if(!Map.class.isAssignableFrom(typeClass))
						{
							mapType = beanClass;
						}
					}
					serializeMap((Map) bean, properties, property, BeanUtils.getMapValueType(mapType), propertyInfo);
				}
				else if(beanClass.isArray())
				{
					Type arrayType = type;
					// A non-array declared type falls back to the runtime class; a declared array
					// class that differs from the runtime class wins, e.g. declared Object[]
					// holding a String[] uses Object[].
					if(beanClass != type)
					{
						if(!BeanUtils.isArray(type))
						{
							arrayType = beanClass;
						}
						else
						{
							Class typeClass = BeanUtils.toClass(type);
							if(typeClass != beanClass)
							{
								arrayType = typeClass;
							}
						}
					}
					serializeArray(bean, properties, property, BeanUtils.getArrayElementType(arrayType), propertyInfo);
				}
				else if(!InputStream.class.isAssignableFrom(beanClass))
				{
					serializeBean(bean, properties, property, type, propertyInfo);
				}
			}
		}
		catch(StackOverflowError ex)
		{
			throw new UtilException("serialize " + properties + " failed", ex);
		}
	}

	protected abstract boolean isSerializeNull();

	protected abstract void serializeNull(String properties, String property, Type type) throws Exception;

	protected void serializeValue(Object value, String properties, String property, Type type, PropertyInfo propertyInfo) throws Exception
	{
		// Formatting applies only to non-null values; the result goes to the three-argument hook.
		if(value != null)
		{
			String format = config.getFormat(properties, property, propertyInfo);
			if(format != null)
			{
				value = DataConvert.format(value, format);
			}
		}
		serializeValue(value, properties, property);
	}

	protected abstract void serializeValue(Object value, String properties, String property) throws Exception;

	protected abstract void serializeThrowable(Throwable throwable, String properties, String property) throws Exception;

	protected abstract void serializeCollection(Collection collection, String properties, String property, Type elementType, PropertyInfo propertyInfo) throws Exception;

	/**
	 * Arrays are turned into a list and reuse the collection hook, so subclasses can handle both
	 * in one place.
	 */
	protected void serializeArray(Object array, String properties, String property, Type elementType, PropertyInfo propertyInfo) throws Exception
	{
		serializeCollection(CollectionUtils.asList(array), properties, property, elementType, propertyInfo);
	}

	protected void serializeMap(Map map, String properties, String property, Type valueType, PropertyInfo propertyInfo) throws Exception
	{
		Class realType = null;
		Type type = null;
		// Only maps reached as a property can record their runtime class; a root map has no
		// PropertyInfo and never does.
		if(propertyInfo != null)
		{
			type = propertyInfo.getGType();
			if(isSerializeType(properties, property, type, propertyInfo))
			{
				realType = map.getClass();
			}
		}
		// A true result means the subclass wrote the map itself, so entries are skipped, but
		// endSerializeBean is still called.
		if(!beginSerializeBean(map, properties, property, realType, type, propertyInfo))
		{
			Set<Map.Entry> entrys = map.entrySet();
			boolean first = true;
			for(Map.Entry entry : entrys)
			{
				// Entries with null keys are dropped; other keys are turned into names with
				// String.valueOf.
				if(entry.getKey() != null)
				{
					String name = String.valueOf(entry.getKey());
					if(name != null)
					{
						String path = properties == null ? name : properties + '.' + name;
						if(ignores != null && ignores.contains(path))
						{
							continue;
						}
						Object value = entry.getValue();
						// Skipped values are left out before the separator step, so no separator
						// is emitted for them.
						if(!isSerializeNull() && value == null)
						{
							continue;
						}

						if(first)
						{
							first = false;
						}
						else
						{
							betweenSerializeBean(map, properties, property);
						}
						// Every value gets the map's generic value type and the map's own
						// PropertyInfo, with the map as parent.
						serialize(value, path, name, valueType, propertyInfo, map);
					}
				}
			}
		}
		endSerializeBean(map, properties, property);
	}

	protected void serializeBean(Object bean, String properties, String property, Type type, PropertyInfo beanPropertyInfo) throws Exception
	{
		Class beanClass = BeanUtils.getRealClass(bean.getClass());
		Class realType = null;
		Type originalType = type;
		// When the config asks, the runtime class is recorded and replaces the declared type.
		if(isSerializeType(properties, property, type, beanPropertyInfo))
		{
			realType = beanClass;
			type = realType;
		}
		Type propertyInfoType = type;
		Class typeClass = BeanUtils.toClass(type);
		// Properties are read from the runtime class when it differs from the declared class, e.g.
		// a Dog in a field declared Animal lists Dog's properties.
		if(beanClass != typeClass)
		{
			propertyInfoType = beanClass;
		}
		List<PropertyInfo> propertyInfos = getPropertyInfos(propertyInfoType);
		if(!beginSerializeBean(bean, properties, property, realType, originalType, beanPropertyInfo))
		{
			boolean first = true;
			for(PropertyInfo propertyInfo : propertyInfos)
			{
				String name = propertyInfo.getName();
				String path = properties == null ? name : properties + '.' + name;
				if(ignores != null && ignores.contains(path))
				{
					continue;
				}
				Object value = propertyInfo.get(bean);
				if(!isSerializeNull() && value == null)
				{
					continue;
				}
				if(first)
				{
					first = false;
				}
				else
				{
					betweenSerializeBean(bean, properties, property);
				}
				// Renaming changes only the output name; the path passed down keeps the Java name,
				// so ignores and nested lookups use Java names.
				String configName = getConfig().getPropertyName(path, name, type, propertyInfo);
				if(!StringUtils.isEmpty(configName))
				{
					name = configName;
				}
				// The property's generic type becomes the declared type of the nested value.
				serialize(value, path, name, propertyInfo.getGType(), propertyInfo, bean);
			}
		}
		endSerializeBean(bean, properties, property);
	}

	/**
	 * Returns true when the subclass has written the whole object and its entries should be
	 * skipped.
	 */
	protected abstract boolean beginSerializeBean(Object bean, String properties, String property, Class realType, Type type, PropertyInfo propertyInfo) throws Exception;

	protected abstract void endSerializeBean(Object bean, String properties, String property) throws Exception;

	protected abstract void betweenSerializeBean(Object bean, String properties, String property) throws Exception;

	protected List<PropertyInfo> getPropertyInfos(Type type) throws Exception
	{
		if(propertyInfoMap == null)
		{
			propertyInfoMap = new HashMap<>();
		}
		// Each type's properties are computed once per serializer instance and reused for later
		// beans of that type.
		List<PropertyInfo> propertyInfos = propertyInfoMap.get(type.toString());
		if(propertyInfos == null)
		{
			propertyInfoMap.put(type.toString(), propertyInfos = BeanUtils.getProperties(type, filter));
		}
		return propertyInfos;
	}

	protected boolean isSerializeType(String properties, String property, Type type, PropertyInfo propertyInfo)
	{
		return config.isSerializeType(properties, property, type, propertyInfo);
	}

    public Map<String, Object> getSerializedTypeInfos(String properties, String property, Class realType, Type type,
            PropertyInfo propertyInfo, Object bean) throws Exception {
        return config.getSerializedTypeInfos(properties, property, realType, type, propertyInfo, bean);
    }
}
