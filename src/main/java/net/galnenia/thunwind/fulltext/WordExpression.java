package net.galnenia.thunwind.fulltext;

/**
 * A single word of a text query. A trailing "~" asks for fuzzy matching and is not part of the
 * word.
 */
public class WordExpression extends TextQueryExpression {
    private static final long serialVersionUID = 1L;

    private final String word;
    private final boolean fuzzy;

    public WordExpression(String word) {
        // A lone "~" stays the word itself rather than a fuzzy marker on an empty word.
        fuzzy = word.length() > 1 && word.endsWith("~");
        this.word = fuzzy ? word.substring(0, word.length() - 1) : word;
    }

    public String getWord() {
        return word;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    @Override
    public String toString() {
        // Restores the marker, e.g. "foo~" renders back as "foo~".
        return fuzzy ? word + "~" : word;
    }
}
