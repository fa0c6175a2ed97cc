package net.galnenia.crud.view.components;

/**
 * A piece of a crud view (a field, a button, a label...) that the UI manager turns into its output,
 * e.g. HTML.
 */
public interface Component {

    /**
     * The output of this component when it stands alone, with no record behind it, such as a column
     * header.
     */
    Object display() throws Exception;
}
