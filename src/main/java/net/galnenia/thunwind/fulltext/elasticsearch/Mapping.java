package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.LinkedHashMap;

/**
 * The mappings of an index: the field properties, in the order they were added, and the
 * "_source" settings.
 */
public class Mapping {
    private Source _source;
    /**
     * Insertion order is kept, so properties are listed in the order they were added.
     */
    private LinkedHashMap<String, Property> properties;

    public Source get_source() {
        return _source;
    }

    public void set_source(Source _source) {
        this._source = _source;
    }

    public LinkedHashMap<String, Property> getProperties() {
        return properties;
    }

    public void setProperties(LinkedHashMap<String, Property> properties) {
        this.properties = properties;
    }

    /**
     * Returns null when the field has no property.
     */
    public Property getProperty(String name) {
        return properties == null ? null : properties.get(name);
    }

    /**
     * A repeated name replaces the earlier property.
     */
    public Mapping addProperty(String name, Property property) {
        // Created lazily: a mapping that never had a property added keeps properties null.
        if (properties == null) {
            properties = new LinkedHashMap<>();
        }
        properties.put(name, property);
        // Returns this so calls chain, e.g. addProperty(a, p).addProperty(b, q).
        return this;
    }

    public Mapping addProperty(String name, DataType type) {
        return addProperty(name, new Property(type));
    }
}
