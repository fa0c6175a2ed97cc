package net.galnenia.crud.view.components;

/**
 * A button: text, icon and the action run on a click.
 */
public class CButton extends AbstractComponent<CButton> {
}
