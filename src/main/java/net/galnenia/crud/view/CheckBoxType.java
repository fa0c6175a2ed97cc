package net.galnenia.crud.view;

/**
 * Whether the rows (nodes, items) of a view have a check box, and whether many or one can be
 * checked.
 */
public enum CheckBoxType {
    /**
     * checkbox lets many rows be checked, radio only one.
     */
    none, checkbox, radio
}
