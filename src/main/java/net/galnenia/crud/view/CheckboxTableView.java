package net.galnenia.crud.view;

/**
 * A table view whose rows may have a check box holding the row's key.
 */
public interface CheckboxTableView {

    /**
     * Whether the rows have a check box at all.
     */
    boolean hasCheckbox();

    /**
     * Null counts as checkbox.
     */
    CheckBoxType getCheckBoxType();

    /**
     * The name the checked keys are posted under; empty means "keys".
     */
    String getCheckBoxName();
}
