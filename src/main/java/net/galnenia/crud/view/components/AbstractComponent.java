package net.galnenia.crud.view.components;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.language.Language;
import net.galnenia.crud.view.Cell;
import net.galnenia.crud.view.CrudViewUtils;
import net.galnenia.crud.view.Propertied;
import net.galnenia.crud.view.UIManager;

/**
 * Base of the components: everything they show is a named property (text, icon, action, class,
 * style, events, html attributes...). A property value may be a {@link Cell}, worked out from the
 * model the component is shown for. The type argument T is the component's own type, returned by
 * setProperty.
 */
public abstract class AbstractComponent<T> implements Component, Propertied<T> {

    /**
     * A LinkedHashMap keeps properties in the order they were first set, so getProperties lists
     * them that way. Setting a name again replaces its value but keeps its place.
     */
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    @Override
    public Collection<String> getProperties() {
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
        // Only String results are translated, and this includes a String that a Cell gives. Other
        // values pass through unchanged.
        return value instanceof String ? Language.getLanguage().getWord((String) value, (String) value, model) : value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T setProperty(String name, Object value) {
        properties.put(name, value);
        // This unchecked cast holds only when T is the subclass itself, as in CBr extends
        // AbstractComponent<CBr>.
        return (T) this;
    }

    /**
     * The text as it was set: a word of the current language, a Cell (whose value is markup) or
     * another value.
     */
    public Object getText() {
        return properties.get("text");
    }

    /**
     * The text shown for the model, empty when there is none. A Cell's value is taken as it is,
     * other text as a word of the current language.
     */
    public String getText(Object model) throws Exception {
        Object text = getText();
        // A Cell's value bypasses getPropertyWithLanguage so its markup is never looked up as a
        // word.
        Object value = text instanceof Cell ? ((Cell) text).getValue(model) : getPropertyWithLanguage(model, "text");
        // No text gives an empty string, never null.
        return value == null ? "" : DataConvert.toString(value);
    }

    public Object getIcon(Object model) throws Exception {
        return getProperty(model, "icon");
    }

    /**
     * The script run on a click.
     */
    public Object getAction(Object model) throws Exception {
        return getProperty(model, "action");
    }

    /**
     * Shows this component through the UI manager of the crud context, with no model; null when
     * there is no context.
     */
    @Override
    public Object display() throws Exception {
        UIManager manager = UIManager.getUIManager();
        // There is no model or prefix here, since a standalone component has no record behind it.
        return manager == null ? null : manager.display(this, null, null);
    }
}
