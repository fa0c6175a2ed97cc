package net.galnenia.commons.util.io;

import java.lang.reflect.Type;
import java.util.Collection;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Filter;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.bean.BeanSerializer;

/**
 * Appends values to a URL as query parameters: a value goes in as name=value, bean and map
 * properties as path.property=value, and each element of a collection or array as another
 * parameter with the same name. Names and values are URL-encoded; nulls are left out.
 */
public class UrlSerializer extends BeanSerializer<UrlSerializer> {
    private final StringBuilder buffer;

    /**
     * @param buffer the URL to append to; it may already hold a query string
     * @param filter selects the bean properties that are written, null for all
     */
    public UrlSerializer(StringBuilder buffer, Filter<PropertyInfo> filter) {
        super(filter);
        this.buffer = buffer;
    }

    @Override
    protected boolean isSerializeNull() {
        return false;
    }

    @Override
    protected void serializeNull(String properties, String property, Type type) throws Exception {
    }

    @Override
    protected void serializeValue(Object value, String properties, String property) throws Exception {
        // a bare value without a name has no place in a query string
        if (properties == null || value == null) {
            return;
        }
        int length = buffer.length();
        if (buffer.indexOf("?") < 0) {
            buffer.append('?');
        } else if (length > 0 && buffer.charAt(length - 1) != '?' && buffer.charAt(length - 1) != '&') {
            buffer.append('&');
        }
        buffer.append(WebUtils0.encode(properties)).append('=').append(WebUtils0.encode(DataConvert.getValueString(value)));
    }

    @Override
    protected void serializeThrowable(Throwable throwable, String properties, String property) throws Exception {
        serializeValue(throwable.getMessage(), properties, property);
    }

    @Override
    protected void serializeCollection(Collection collection, String properties, String property, Type elementType, PropertyInfo propertyInfo)
            throws Exception {
        for (Object element : collection) {
            serialize(element, properties, property, elementType, propertyInfo, collection);
        }
    }

    @Override
    protected boolean beginSerializeBean(Object bean, String properties, String property, Class realType, Type type, PropertyInfo propertyInfo)
            throws Exception {
        return false;
    }

    @Override
    protected void endSerializeBean(Object bean, String properties, String property) throws Exception {
    }

    @Override
    protected void betweenSerializeBean(Object bean, String properties, String property) throws Exception {
    }

    /**
     * The URL built so far.
     */
    @Override
    public String toString() {
        return buffer.toString();
    }
}
