package net.galnenia.crud.view.components;

/**
 * A text label whose lines after the first are folded until the user opens them.
 */
public class CMoreLabel extends AbstractComponent<CMoreLabel> {
}
