/*
 * Holds parallel arrays of property accessors and values, and applies them to an object in array
 * order.
 */
package net.galnenia.nest;

import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;

public class PropertiesBase {
    private Class c;
    private PropertyInfo[] propertyInfos;
    private Object[] values;

    public PropertiesBase(Class c, Map<String, Object> properties) throws Exception {
        this.c = c;

        int size = properties.size();
        propertyInfos = new PropertyInfo[size];
        values = new Object[size];

        int index = 0;
        // Slot i of both arrays comes from the same map entry, so properties are set in the map's
        // iteration order. An empty map yields empty arrays.
        for(Map.Entry<String, Object> entry : properties.entrySet()) {
            propertyInfos[index] = BeanUtils.getProperty(c, entry.getKey());
            values[index++] = entry.getValue();
        }
    }

    public PropertiesBase(Class c, PropertyInfo[] propertyInfos, Object[] values) {
        this.c = c;
        this.propertyInfos = propertyInfos;
        this.values = values;
    }

    public void setProperties(Object obj) throws Exception {
        int n = propertyInfos.length;
        // The loop runs over propertyInfos.length, so values must be at least that long.
        for(int i = 0; i < n; i++)
            propertyInfos[i].set(obj, values[i]);
    }
}
