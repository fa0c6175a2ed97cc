package net.galnenia.crud.view.components;

/**
 * A check box: checked when the value is true, or equals its "value" property when that is set.
 */
public class CCheckbox extends ValueComponent<CCheckbox> {

    /**
     * The expression is read for the checked value and names the posted field.
     */
    public CCheckbox(String expression) {
        super(expression);
    }
}
