package net.galnenia.crud.view;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.commons.util.language.Language;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudContext;

/**
 * Base of the views a crud shows itself with: the crud, the name of the crud property that holds
 * the view (the page sends it back as the crud's viewName when it loads records for this view) and
 * the view's properties. The type argument T is the
 * view's own type, returned by setProperty.
 */
public abstract class CrudView<T> implements Propertied<T> {

    private final Crud crud;
    private final String viewName;
    /**
     * A LinkedHashMap keeps the properties in the order they were first set.
     */
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    protected CrudView(Crud crud, String viewName) {
        this.crud = crud;
        this.viewName = viewName;
    }

    public Crud getCrud() {
        return crud;
    }

    /**
     * The name of the crud property that holds this view (see Crud.getViewName), or null.
     */
    public String getViewName() {
        return viewName;
    }

    @Override
    public Collection<String> getProperties() {
        // The key set belongs to the map, so removing a name through it removes the property.
        return properties.keySet();
    }

    @Override
    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    @Override
    public Object getProperty(Object model, String name) throws Exception {
        return CrudViewUtils.getValue(properties.get(name), model);
    }

    @Override
    public Object getPropertyWithLanguage(Object model, String name) throws Exception {
        Object value = getProperty(model, name);
        // Only string values are translated, with the model passed to the lookup; any other value
        // is returned as it is.
        return value instanceof String ? Language.getLanguage().getWord((String) value, (String) value, model) : value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T setProperty(String name, Object value) {
        // Setting a name again replaces its value but keeps its first position; returning the view
        // lets calls chain.
        properties.put(name, value);
        return (T) this;
    }

    /**
     * Adds the properties the UI manager gives this view for a record (row or node properties).
     */
    @SuppressWarnings("unchecked")
    protected void putProperties(Map<String, Object> map, Object record) throws Exception {
        UIManager manager = UIManager.getUIManager();
        // Nothing is added when no UI manager is installed or the view has no properties; a result
        // other than a map is ignored and map entries override existing keys.
        if (manager != null && !properties.isEmpty()) {
            Object result = manager.display(this, record, null);
            if (result instanceof Map) {
                map.putAll((Map<String, Object>) result);
            }
        }
    }

    /**
     * Whether the id is among the values posted under the check box name.
     */
    protected static boolean isChecked(String checkBoxName, String id) {
        CrudContext context = CrudConfig.getContext();
        // Outside a crud context nothing counts as checked.
        if (checkBoxName == null || id == null || context == null) {
            return false;
        }
        String[] values = context.getParameterValues(checkBoxName);
        if (values != null) {
            for (String value : values) {
                // Ids are compared exactly, case included.
                if (id.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
