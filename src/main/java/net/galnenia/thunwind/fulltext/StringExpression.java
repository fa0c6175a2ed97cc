package net.galnenia.thunwind.fulltext;

/**
 * A quoted phrase of a text query, searched as a whole; the quotes are not part of the text.
 */
public class StringExpression extends TextQueryExpression {
    private static final long serialVersionUID = 1L;

    private final String text;

    public StringExpression(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        // Puts back the quotes the text excludes, e.g. text ab renders as "ab".
        return "\"" + text + "\"";
    }
}
