package net.galnenia.crud.view;

/**
 * A value worked out from the model when it is shown, such as the content of a table cell or a
 * property that changes with each record. What it gives is shown as it is (markup is not escaped).
 */
public interface Cell {

    /**
     * May be called once for every record shown, with that record as the model.
     */
    Object getValue(Object model) throws Exception;
}
