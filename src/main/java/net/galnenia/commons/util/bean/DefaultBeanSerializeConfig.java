package net.galnenia.commons.util.bean;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import net.galnenia.commons.annotation.ClassNameMap;
import net.galnenia.commons.annotation.SerializedTypeInfo;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.commons.util.UtilException;

/**
 * The default serialize config: Java property names, unformatted values, enums by name, and the
 * real class of a value written only where the declared type carries {@link SerializedTypeInfo}.
 */
public class DefaultBeanSerializeConfig implements BeanSerializeConfig {

    /**
     * Stateless, so the one shared instance serves every caller.
     */
    public static final DefaultBeanSerializeConfig INSTANCE = new DefaultBeanSerializeConfig();

    /**
     * The ClassNameMap name that stands for the object itself.
     */
    private static final String THIS = "${this}";

    /**
     * Only the declared class itself is looked at, not its supertypes, so the real class written
     * under a type info is not asked for type info again.
     */
    private static SerializedTypeInfo getTypeInfo(Type type) {
        if (type == null) {
            return null;
        }
        Class<?> c = BeanUtils.toClass(type);
        return c.getAnnotation(SerializedTypeInfo.class);
    }

    private static String getField(SerializedTypeInfo info, ClassNameMap map) {
        // An empty field on the map entry falls back to the field of the type info.
        return map.field().isEmpty() ? info.field() : map.field();
    }

    @Override
    public boolean isSerializeType(String properties, String property, Type type, PropertyInfo propertyInfo) {
        return getTypeInfo(type) != null;
    }

    /**
     * Finds the real class in the type info entries of a parsed object: a "${this}" entry matches
     * when its key is present and gives the value under the key; a named entry matches when its key
     * holds its name. Otherwise the key of the type info may hold a class name, which must be a
     * subtype of the declared type and secure.
     */
    @Override
    public TypeValue getTypeValue(String properties, String property, Type type, PropertyInfo propertyInfo,
            Map<String, Object> infos) throws Exception {
        SerializedTypeInfo info = getTypeInfo(type);
        if (info == null) {
            return null;
        }
        for (ClassNameMap map : info.map()) {
            String field = getField(info, map);
            // Entries are tried in declared order, and the first whose field is present and
            // matches wins.
            if (infos.containsKey(field)) {
                if (THIS.equals(map.name())) {
                    return new TypeValue(map.type(), infos.get(field));
                }
                // String.valueOf lets a number or other non-string marker match by its text form.
                if (map.name().equals(String.valueOf(infos.get(field)))) {
                    return new TypeValue(map.type(), null);
                }
            }
        }
        // With no field on the type info there is nowhere to read a class name, so no type is
        // chosen.
        Object name = info.field().isEmpty() ? null : infos.get(info.field());
        if (name == null) {
            return null;
        }
        Class<?> c = BeanUtils.getClassForName(name.toString());
        // Assignability is checked before anything is created, so data cannot pick a class outside
        // the declared type.
        if (!BeanUtils.toClass(type).isAssignableFrom(c) || !isSecurity(c)) {
            throw new UtilException("class " + c.getName() + " is not allowed for " + type.getTypeName());
        }
        return new TypeValue(c, null);
    }

    @Override
    public Map<String, Object> getSerializedTypeInfos(String properties, String property, Class realType, Type type,
            PropertyInfo propertyInfo, Object bean) throws Exception {
        SerializedTypeInfo info = getTypeInfo(type);
        if (info == null) {
            return null;
        }
        for (ClassNameMap map : info.map()) {
            // Only an exact class matches; a subclass of a mapped type falls through to the
            // class-name field.
            if (map.type() == realType) {
                // For a "${this}" entry the bean itself is written under the field; otherwise the
                // entry's name is written.
                return Collections.singletonMap(getField(info, map), THIS.equals(map.name()) ? bean : map.name());
            }
        }
        if (info.field().isEmpty()) {
            return null;
        }
        // The fully qualified name, which getTypeValue reads back through getClassForName.
        return Collections.singletonMap(info.field(), (Object) realType.getName());
    }

    /**
     * Every class may be created from serialized data.
     */
    @Override
    public boolean isSecurity(Class clazz) {
        return true;
    }

    /**
     * No renaming: the Java property name is used.
     */
    @Override
    public String getPropertyName(String properties, String property, Type type, PropertyInfo propertyInfo)
            throws Exception {
        return null;
    }

    @Override
    public String getPropertyName(Class<?> clazz) {
        return null;
    }

    @Override
    public String getFormat(String properties, String property, PropertyInfo propertyInfo) {
        return null;
    }

    @Override
    public <E extends Enum> String getEnumValue(E enumValue) {
        // name() and not toString(), so an overridden toString does not change the written value.
        return enumValue.name();
    }

    /**
     * No configured properties: callers fall back to reflection.
     */
    @Override
    public PropertyInfo getProperty(String properties, Type type, String property) throws Exception {
        return null;
    }
}
