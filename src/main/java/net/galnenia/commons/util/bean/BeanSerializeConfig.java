/*
 * Declares the policy hooks a bean serializer consults. These hooks decide whether the runtime
 * class is recorded, how properties are renamed, and how values are formatted.
 */
package net.galnenia.commons.util.bean;

import java.lang.reflect.Type;
import java.util.Map;

import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.TypeValue;

/**
 * Bean序列化配置
 * 
 * @See net.galnenia.commons.util.bean.BeanSerializer
 */
public interface BeanSerializeConfig
{

	/**
	 * The serializer records the runtime class of a map or bean only when this returns true.
	 */
	boolean isSerializeType(String properties, String property, Type type, PropertyInfo propertyInfo);

    TypeValue getTypeValue(String properties, String property, Type type, PropertyInfo propertyInfo,
            Map<String, Object> infos) throws Exception;

    Map<String, Object> getSerializedTypeInfos(String properties, String property, Class realType, Type type,
            PropertyInfo propertyInfo, Object bean) throws Exception;

	boolean isSecurity(Class clazz);

	/**
	 * A non-empty result replaces the output name of a bean property; the dotted path used for
	 * ignores keeps the Java name.
	 */
	String getPropertyName(String properties, String property, Type type, PropertyInfo propertyInfo) throws Exception;

	String getPropertyName(Class<?> clazz);

	/**
	 * A non-null result is applied with DataConvert.format to non-null scalar values.
	 */
	String getFormat(String properties, String property, PropertyInfo propertyInfo);

    <E extends Enum> String getEnumValue(E enumValue);

    PropertyInfo getProperty(String properties, Type type, String property) throws Exception;
}
