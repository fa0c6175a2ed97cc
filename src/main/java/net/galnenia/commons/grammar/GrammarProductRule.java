package net.galnenia.commons.grammar;

/**
 * A rule left -> rights with the production that builds the left symbol's value. Rules are equal
 * only to themselves.
 */
public class GrammarProductRule {
    private final Object left;
    private final Object[] rights;
    /**
     * Right symbols written with a leading "\0": matched, but their values are not produced from.
     */
    private final boolean[] dropped;
    private final int valueCount;
    private final GrammarProduction production;

    GrammarProductRule(Object left, GrammarProduction production, String... rights) {
        this.left = left;
        this.production = production;
        this.rights = new Object[rights.length];
        this.dropped = new boolean[rights.length];
        // Counts the right symbols not marked with "\0". This sizes the values array handed to the
        // production.
        int count = 0;
        for (int i = 0; i < rights.length; i++) {
            String right = rights[i];
            if (right.startsWith("\0")) {
                dropped[i] = true;
                // The "\0" is stripped so the stored symbol matches the grammar name. For example,
                // "\0(" is stored as "(" and marked dropped.
                right = right.substring(1);
            } else {
                count++;
            }
            this.rights[i] = right;
        }
        this.valueCount = count;
    }

    public Object getLeft() {
        return left;
    }

    public Object[] getRights() {
        return rights;
    }

    /**
     * Builds the left symbol from the parsed right symbols. It starts where its first right symbol
     * starts, or, when it matched nothing, where the context stands; an element produced without a
     * position gets this one.
     */
    public GrammarSymbol product(GrammarSymbol[] symbols, GrammarContext context) throws GrammarException {
        Object[] values = new Object[valueCount];
        int row = 0, column = 0;
        for (int i = 0, j = 0; i < symbols.length; i++) {
            // Row 0 means no position yet. The first symbol with a nonzero row gives the start, so
            // leading symbols without a position are passed over.
            if (row == 0) {
                row = symbols[i].row;
                column = symbols[i].column;
            }
            // j moves only on kept symbols, so values holds the kept right symbols in rule order.
            // symbols must be as long as rights.
            if (!dropped[i]) values[j++] = symbols[i].getValue();
        }
        if (row == 0) {
            row = context.getRow();
            column = context.getColumn();
        }
        Object value = production.product(values, context);
        // The position is filled in only when the element has none (row 0). An element that
        // already carries a position keeps it.
        if (value instanceof GrammarElement && ((GrammarElement) value).getRow() == 0) {
            ((GrammarElement) value).setPosition(row, column);
        }
        return new GrammarSymbol(left, value, row, column);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder().append(left).append("->");
        for (Object right : rights) {
            buffer.append('[').append(right).append(']');
        }
        return buffer.toString();
    }
}
