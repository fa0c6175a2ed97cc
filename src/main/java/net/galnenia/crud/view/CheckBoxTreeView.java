package net.galnenia.crud.view;

/**
 * A tree view whose nodes may have a check box.
 */
public interface CheckBoxTreeView {

    /**
     * With none the nodes have no check box; radio lets only one be checked.
     */
    CheckBoxType getCheckBoxType();

    /**
     * The name the checked ids are posted under.
     */
    String getCheckBoxName();
}
