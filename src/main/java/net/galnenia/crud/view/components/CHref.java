package net.galnenia.crud.view.components;

/**
 * A link showing its text; with an action, a click runs the action instead of following href.
 */
public class CHref extends AbstractComponent<CHref> {
}
