package net.galnenia.crud.view.components;

/**
 * Supplies the options of a selectable field that sets none of its own.
 */
public interface SelectableProvider {

    /**
     * The options of the field with the given name (a collection, map, array...), or null.
     *
     * @param expression the field name
     * @param obj        the record the field shows
     */
    Object get(String expression, Object obj) throws Exception;
}
