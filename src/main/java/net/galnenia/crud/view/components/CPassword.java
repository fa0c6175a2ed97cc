/*
 * Password field; its expression names the field and gives its value.
 */
package net.galnenia.crud.view.components;

/**
 * A password field.
 */
public class CPassword extends ValueComponent<CPassword> {

    public CPassword(String expression) {
        super(expression);
    }
}
