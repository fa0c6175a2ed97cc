package net.galnenia.crud.view.components;

/**
 * A button that opens a month and day picker menu.
 */
public class CMonthDay extends AbstractComponent<CMonthDay> {
}
