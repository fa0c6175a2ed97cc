package net.galnenia.crud.view.components;

/**
 * A line break between components.
 */
public class CBr extends AbstractComponent<CBr> {
}
