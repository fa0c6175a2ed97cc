package net.galnenia.crud.importers;

import java.util.Map;

/**
 * One record read from an import file: its values by column name, in column order. An empty cell
 * has a null value.
 */
public class DataRecord {
    private final Map<String, Object> values;

    public DataRecord(Map<String, Object> values) {
        // The map is kept as given. The readers pass a LinkedHashMap so that column order is kept.
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
