/*
 * Maps JAXB and JAX-WS annotations to XML names for bean properties and enum constants, and holds
 * a registry of pluggable XsdEncoding handlers. getProperties caches, per class, a
 * name-to-property map built by createProperties, which names each property through
 * getPropertyName. getEnumValue finds an enum constant's serialized value through a cached
 * Enumerated built by parseEnumerated from @XmlEnumValue, and falls back to the constant's name or
 * ordinal. Encodings registered through addEncoding are asked in registration order by
 * getArrayItemType, and the first non-null answer wins.
 */
package net.galnenia.nest.ws.xsd;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlValue;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;

public class XsdSerializeConfig {
    /**
     * Marker value that annotation name attributes carry when no name was set; the name checks
     * treat it like an empty name.
     */
    public static final String DEFAULT = "##default";

    /**
     * Grown by replacing the whole array, so readers can use the current reference without
     * locking.
     */
    private static XsdEncoding[] encodings;
    /**
     * Null results are cached too (lookups test containsKey), so an enum with no annotated
     * constants is parsed only once.
     */
    private static final Map<Class<? extends Enum>, Enumerated> enumeratedMap = new HashMap<Class<? extends Enum>, Enumerated>();
    /**
     * Also caches null maps, for classes whose properties carry no naming annotations.
     */
    private static final Map<Class<?>, Map<String,PropertyInfo>> propertiesMap = new HashMap<Class<?>, Map<String, PropertyInfo>>();

    private XsdSerializeConfig() {
    }

    public static String getPropertyName(AnnotatedElement annotatedElement){
        XmlElement xmlElement = annotatedElement.getAnnotation(XmlElement.class);
        if (xmlElement != null) {
            String name = xmlElement.name();
            if(!StringUtils.isEmpty(name) && !DEFAULT.equals(name))
                return name;
        }
        XmlAttribute xmlAttribute = annotatedElement.getAnnotation(XmlAttribute.class);
        if(xmlAttribute != null){
            String name = xmlAttribute.name();
            if(!StringUtils.isEmpty(name) && !DEFAULT.equals(name))
                return name;
        }
        XmlValue xmlValue = annotatedElement.getAnnotation(XmlValue.class);
        if(xmlValue != null){
            return "##content";
        }
        WebParam webParam = annotatedElement.getAnnotation(WebParam.class);
        if(webParam != null){
            return webParam.name();
        }
        return null;
    }

    /**
     * Locking on the Class object means concurrent first calls for one class build its map once.
     * The inner propertiesMap locks only guard map access, so different classes can be built at
     * the same time.
     */
    public static Map<String, PropertyInfo> getProperties(Class<?> t) throws Exception{
        synchronized (t){
            synchronized(propertiesMap){
                if(propertiesMap.containsKey(t))
                    return propertiesMap.get(t);
            }
            Map<String,PropertyInfo> properties = createProperties(t);
            synchronized(propertiesMap){
                propertiesMap.put(t, properties);
            }
            return properties;
        }
    }

    /**
     * One property can be stored under several keys: its own name, its wrapper name and each
     * XmlElements name. Returns null rather than an empty map when no property gets a name.
     */
    public static Map<String,PropertyInfo> createProperties(Class<?> t) throws Exception{
        List<PropertyInfo> properties = BeanUtils.getProperties(t,null);
        Map<String,PropertyInfo> propertyMap = null;
        for(PropertyInfo property : properties){
            String propertyName = getPropertyName(property);
            if(!StringUtils.isEmpty(propertyName)) {
                if(propertyMap == null)
                    propertyMap = new HashMap<String, PropertyInfo>();
                propertyMap.put(propertyName, property);
            }

            XmlElementWrapper wrapper = property.getAnnotation(XmlElementWrapper.class);
            if(wrapper != null) {
                String name = wrapper.name();
                if (!StringUtils.isEmpty(name) && !DEFAULT.equals(name)) {
                    if(propertyMap == null)
                        propertyMap = new HashMap<String, PropertyInfo>();
                    propertyMap.put(name, property);
                }
            }
            // A wrapper with any non-empty name, "##default" included, skips the XmlElements
            // registration below.
            if(wrapper != null && !StringUtils.isEmpty(wrapper.name()))
                continue;
            XmlElements xmlElements = property.getAnnotation(XmlElements.class);
            if(xmlElements != null){
                for(XmlElement xmlElement : xmlElements.value()){
                    if(propertyMap == null)
                        propertyMap = new HashMap<String, PropertyInfo>();
                    // XmlElements names are stored exactly as given, without the default-name
                    // check used above.
                    propertyMap.put(xmlElement.name(), property);
                }
            }
        }
        return propertyMap;
    }

    /**
     * The Type is first reduced to a Class, so calls for different Types with the same Class share
     * one cached map.
     */
    public static PropertyInfo getProperty(Type t, String property) throws Exception{
        Class c = BeanUtils.toClass(t);
        Map<String, PropertyInfo> propertyMap = getProperties(c);
        if (propertyMap == null)
            return null;
        return propertyMap.get(property);
    }

    public static String getEnumSerializedValue(Field field){
        XmlEnumValue xmlEnumValue = field.getAnnotation(XmlEnumValue.class);
        if(xmlEnumValue != null)
            return xmlEnumValue.value();
        return null;
    }

    public static Class<?> getEnumValueType(Class<? extends Enum> clazz){
        XmlEnum xmlEnum = clazz.getAnnotation(XmlEnum.class);
        if(xmlEnum != null)
            return xmlEnum.value();
        return null;
    }

    public static <E extends Enum> Enumerated<E> parseEnumerated(Class<E> enumClass){
        Object[] values = null;
        E[] enums = null;
        Class<?> valueType = getEnumValueType(enumClass);
        if(valueType == null)
            valueType = String.class;
        for (Field field : enumClass.getDeclaredFields()) {
            // Enum constants are static fields of the enum's own type; this skips the other
            // fields, such as instance fields.
            if (field.getType() != enumClass || !Modifier.isStatic(field.getModifiers()))
                continue;
            String value = getEnumSerializedValue(field);
            if(StringUtils.isEmpty(value))
                continue;
            try {
                Object enumConstant = field.get(null);
                if(enums == null)
                    enums = enumClass.getEnumConstants();
                // Matching by identity finds the constant's ordinal position, which becomes its
                // index in values.
                for(int i=0;i<enums.length;i++)
                    if(enums[i] == enumConstant) {
                        if(values == null)
                            values = new Object[enums.length];
                        values[i] = DataConvert.convertValue(valueType,value);
                    }
            } catch (IllegalAccessException e) {
                ExceptionUtils.wrapException(e);
            }
        }
        // Null when no constant was annotated, and getEnumerated caches that null.
        if(values != null){
            try {
                return new Enumerated<E>(enumClass, valueType, values);
            } catch (Exception e) {
                ExceptionUtils.wrapException(e);
            }
        }
        return null;
    }

    public static <E extends Enum> Enumerated<E> getEnumerated(Class<E> enumClass){
        // Parsing runs while the map lock is held, so each enum class is parsed at most once.
        synchronized (enumeratedMap) {
            if (enumeratedMap.containsKey(enumClass)) {
                return enumeratedMap.get(enumClass);
            } else {
                Enumerated<E> enumerated = parseEnumerated(enumClass);
                enumeratedMap.put(enumClass, enumerated);
                return enumerated;
            }
        }
    }

    public static <E extends Enum> Object getEnumValue(E e){
        Enumerated<E> enumerated = getEnumerated((Class<E>)e.getClass());
        Object value = null;
        if(enumerated != null)
            value = enumerated.getValue(e);
        if(value != null)
            return value;
        Class<?> valueType = getEnumValueType((Class<E>)e.getClass());
        if(valueType == null || valueType == String.class)
            return e.name();
        else if(valueType == Integer.class || valueType == int.class)
            return e.ordinal();
        else if(Number.class.isAssignableFrom(valueType))
            return DataConvert.convertType(valueType,e.ordinal());
        return value;
    }

    /**
     * Synchronized so concurrent additions are not lost; the array seen earlier through
     * getEncodings is never changed.
     */
    public static synchronized void addEncoding(XsdEncoding encoding){
        if(encodings != null){
            XsdEncoding[] newEncodings = new XsdEncoding[encodings.length + 1];
            System.arraycopy(encodings, 0, newEncodings, 0, encodings.length);
            newEncodings[encodings.length] = encoding;
            encodings = newEncodings;
        }else{
            encodings = new XsdEncoding[]{encoding};
        }
    }

    public static XsdEncoding[] getEncodings() {
        return encodings;
    }

    /**
     * Registration order sets priority. Returns null when no encodings are registered or none
     * knows the item type.
     */
    public static XsdType getArrayItemType(ComplexType arrayType, Schemas schemas){
        XsdEncoding[] encodings = getEncodings();
        if(encodings != null){
            for(XsdEncoding encoding : encodings){
                XsdType itemType = encoding.getArrayItemType(arrayType, schemas);
                if(itemType != null)
                    return itemType;
            }
        }
        return null;
    }
    
}
