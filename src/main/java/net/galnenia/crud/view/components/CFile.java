package net.galnenia.crud.view.components;

/**
 * A file upload field.
 */
public class CFile extends ValueComponent<CFile> {

    /**
     * The expression names the posted upload field and is read for its value.
     */
    public CFile(String expression) {
        super(expression);
    }
}
