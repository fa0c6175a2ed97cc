package net.galnenia.crud.view.components;

/**
 * A text field of many lines.
 */
public class CTextArea extends ValueComponent<CTextArea> {

    /**
     * The expression is read for the text shown and names the posted field.
     */
    public CTextArea(String expression) {
        super(expression);
    }
}
