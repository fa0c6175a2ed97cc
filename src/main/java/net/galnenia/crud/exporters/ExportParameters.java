package net.galnenia.crud.exporters;

import java.util.HashMap;
import java.util.Map;

/**
 * What an export needs besides the data: the file name (a language key or a plain name), the model
 * that expressions in templates read, and named parameters. The named parameters hold exporter
 * options (template, sheet...) and are also the variables of template expressions.
 */
public class ExportParameters {
    private String fileName;
    private Object model;
    /**
     * Created by the first set, so callers of getParameters must allow null.
     */
    private Map<String, Object> parameters;

    public ExportParameters(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Object getModel() {
        return model;
    }

    public void setModel(Object model) {
        this.model = model;
    }

    /**
     * The named parameters; null until the first one is set.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Object get(String key) {
        // Returns null both for a missing key and for a key set to null.
        return parameters == null ? null : parameters.get(key);
    }

    public void set(String key, Object value) {
        if (parameters == null)
            parameters = new HashMap<String, Object>();
        parameters.put(key, value);
    }

    /**
     * The listener set as the parameter named by the ExportListener class name, or null.
     */
    public ExportListener getListener() {
        // Any other value stored under this name fails here with a ClassCastException.
        return (ExportListener) get(ExportListener.class.getName());
    }
}
