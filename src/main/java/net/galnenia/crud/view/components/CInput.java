package net.galnenia.crud.view.components;

/**
 * A one-line text field.
 */
public class CInput extends ValueComponent<CInput> {

    /**
     * The expression is read for the text shown and names the posted field.
     */
    public CInput(String expression) {
        super(expression);
    }
}
