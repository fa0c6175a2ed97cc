package net.galnenia.crud.view.components;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;

/**
 * A value component whose value is chosen from options. The options are the "options" property (a
 * collection, array, map of values to texts, enum class...), else what the selectable provider
 * gives for the field.
 */
public abstract class SelectableComponent<T> extends ValueComponent<T> {

    /**
     * Static, so one provider serves every selectable component in the JVM, and the last call to
     * the setter wins.
     */
    private static SelectableProvider selectableProvider;

    protected SelectableComponent(String expression) {
        super(expression);
    }

    public static void setSelectableProvider(SelectableProvider provider) {
        selectableProvider = provider;
    }

    public Iterator<?> getOptions(Object model, String prefix) throws Exception {
        Object options = getProperty(model, "options");
        if (options == null && selectableProvider != null) {
            // The provider is asked only when no "options" property gives a value, and it gets the
            // prefixed field name.
            options = selectableProvider.get(getExpression(prefix), model);
        }
        Collection<?> collection = CollectionUtils.getCollection(options);
        // When there are no options, or they cannot be taken as a collection, an empty iterator is
        // returned, never null.
        return collection == null ? Collections.emptyIterator() : collection.iterator();
    }

    /**
     * The text shown for an option: the value of a map entry, else the option's display text.
     */
    public static String getOptionText(Object option) {
        // Map options iterate as entries. The map {1="Yes"} shows "Yes" and posts "1".
        if (option instanceof Map.Entry) {
            return DataConvert.toString(((Map.Entry<?, ?>) option).getValue());
        }
        return DataConvert.toString(option);
    }

    /**
     * The value posted for an option: the key of a map entry, else the option's value string (an
     * enum's name, an entity's key...).
     */
    public static String getOptionValue(Object option) {
        if (option instanceof Map.Entry) {
            return DataConvert.getValueString(((Map.Entry<?, ?>) option).getKey());
        }
        return DataConvert.getValueString(option);
    }
}
