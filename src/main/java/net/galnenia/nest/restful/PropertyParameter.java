/*
 * A Parameter tied to a PropertyInfo so its value can come from an object property; the second
 * constructor copies type and name from an existing Parameter.
 */
package net.galnenia.nest.restful;

import java.util.Map;

import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.commons.util.StringUtils;

/**
 * 带属性的参数
 *
 */
public class PropertyParameter extends Parameter {
    private PropertyInfo property;

    public PropertyParameter(PropertyInfo property, ParameterType type, String name) {
        super(type, name);
        this.property = property;
        // An empty name falls back to the property name, except for headers and Map-typed
        // properties, which keep the empty name.
        if (StringUtils.isEmpty(name) && type != ParameterType.HEADER && property.getType() != Map.class) {
            this.name = property.getName();
        }
    }

    public PropertyParameter(PropertyInfo property, Parameter parameter) {
        this(property, parameter.getType(), parameter.getName());
    }

    public PropertyInfo getProperty() {
        return property;
    }
}
