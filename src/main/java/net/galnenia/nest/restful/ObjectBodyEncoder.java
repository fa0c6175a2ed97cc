/*
 * Base for encoders that send the body as one serialized object: encode first collapses the named
 * body values into a single object, then hands it to the subclass's toHttpContent. A lone entry
 * under the empty name becomes the body as it is; otherwise the values are merged into an
 * insertion-ordered map.
 */
package net.galnenia.nest.restful;

import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.commons.httpclient.HttpContent;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.TypeValue;

/**
 * Object 请求，请求值编码
 *
 */
public abstract class ObjectBodyEncoder implements RequestBodyEncoder {

    @Override
    public HttpContent encode(Map<String, Object> bodyValues) throws Exception {
        return toHttpContent(initBodyValues(bodyValues));
    }

    protected Object initBodyValues(Map<String, Object> bodyValues) throws Exception {
        // Example: {"": user} returns user itself, so the body is that object rather than a map
        // wrapping it.
        if (bodyValues.containsKey("") && bodyValues.size() == 1) {
            return bodyValues.get("");
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : bodyValues.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof TypeValue) {
                value = ((TypeValue) value).getValue();
            }
            if ("".equals(name)) {
                if (value != null) {
                    // An empty-named value is spread into its bean properties at top level, so an
                    // entry with the same name overwrites, or is overwritten, depending on map
                    // order.
                    for (PropertyInfo propertyInfo : BeanUtils.getProperties(value, null)) {
                        values.put(propertyInfo.getName(), propertyInfo.get(value));
                    }
                }
                continue;
            }

            // dotted names build nested maps
            Map<String, Object> map = values;
            int index = -1;
            // Example: a.b.c=5 gives {a:{b:{c:5}}}. If a key already holds a non-map value, the
            // walk stays in the current map and the rest of the name is put there, so a=1 then
            // a.b=2 gives {a:1, b:2}. A leading dot is not split, because index must be above
            // zero.
            while ((index = name.indexOf('.')) > 0) {
                String key = name.substring(0, index);
                Object obj = map.get(key);
                if (obj == null) {
                    obj = new LinkedHashMap<>();
                    map.put(key, obj);
                    map = (Map<String, Object>) obj;
                } else if (obj instanceof Map) {
                    map = (Map<String, Object>) obj;
                }
                name = name.substring(index + 1);
            }
            map.put(name, value);
        }
        return values;
    }

    protected abstract HttpContent toHttpContent(Object obj) throws Exception;
}
