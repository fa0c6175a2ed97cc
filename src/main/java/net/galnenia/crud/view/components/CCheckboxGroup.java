package net.galnenia.crud.view.components;

/**
 * A group of check boxes, one for each option; the value is the collection of the checked ones.
 */
public class CCheckboxGroup extends SelectableComponent<CCheckboxGroup> {

    /**
     * The expression is read for the checked values and names the posted field.
     */
    public CCheckboxGroup(String expression) {
        super(expression);
    }
}
