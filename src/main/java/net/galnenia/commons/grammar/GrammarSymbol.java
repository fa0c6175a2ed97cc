package net.galnenia.commons.grammar;

/**
 * A parsed symbol: its grammar symbol, its value (the token text, the element a token parser made,
 * or what a production returned) and the position of its first character.
 */
public class GrammarSymbol implements SymbolType {
    private final Object type;
    private final Object value;
    /**
     * Row 0 marks a symbol without a position. GrammarProductRule.product then takes the position
     * of a later symbol or of the context.
     */
    final int row;
    final int column;

    GrammarSymbol(Object type, Object value, int row, int column) {
        this.type = type;
        this.value = value;
        this.row = row;
        this.column = column;
    }

    @Override
    public Object getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
