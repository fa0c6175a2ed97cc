package net.galnenia.crud.view.components;

/**
 * A group of radio buttons, one for each option.
 */
public class CRadioGroup extends SelectableComponent<CRadioGroup> {

    /**
     * The expression is read for the chosen value and names the posted field.
     */
    public CRadioGroup(String expression) {
        super(expression);
    }
}
