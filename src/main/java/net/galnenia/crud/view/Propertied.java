package net.galnenia.crud.view;

import java.util.Collection;

/**
 * Something that carries named display properties (class, style, events...). A property value may
 * be a {@link Cell}, worked out from the model it is read for. The type argument T is the type
 * setProperty returns, so calls can be chained.
 */
public interface Propertied<T> {

    /**
     * The names of the properties set.
     */
    Collection<String> getProperties();

    boolean containsProperty(String name);

    /**
     * The value of the property for the model (a Cell is asked for its value), or null.
     */
    Object getProperty(Object model, String name) throws Exception;

    /**
     * Like getProperty, but a text value is taken as a word of the current language.
     */
    Object getPropertyWithLanguage(Object model, String name) throws Exception;

    /**
     * Returns T, so a chain of calls keeps the view's own type. The value may be fixed, or a Cell
     * read for each model.
     */
    T setProperty(String name, Object value);
}
