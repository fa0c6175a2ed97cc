package net.galnenia.crud.view;

/**
 * A list view whose items may have a check box.
 */
public interface CheckBoxListView {

    /**
     * With none the items have no check box; radio lets only one be checked.
     */
    CheckBoxType getCheckBoxType();

    /**
     * The name the checked ids are posted under.
     */
    String getCheckBoxName();
}
