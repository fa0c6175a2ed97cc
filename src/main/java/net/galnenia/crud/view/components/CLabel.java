package net.galnenia.crud.view.components;

/**
 * A text label. Text from a Cell is shown as markup, other text is escaped.
 */
public class CLabel extends AbstractComponent<CLabel> {
}
