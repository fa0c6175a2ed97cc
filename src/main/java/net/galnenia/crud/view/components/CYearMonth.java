package net.galnenia.crud.view.components;

/**
 * A button that opens a year and month picker menu.
 */
public class CYearMonth extends AbstractComponent<CYearMonth> {
}
