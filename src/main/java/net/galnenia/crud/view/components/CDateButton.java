package net.galnenia.crud.view.components;

/**
 * A button that opens a date picker menu; its action gets the date picked.
 */
public class CDateButton extends AbstractComponent<CDateButton> {
}
