package net.galnenia.commons.grammar;

import java.util.ArrayList;
import java.util.List;

/**
 * The operators of an expression with their levels; a lower level binds tighter. A symbol is a
 * literal (words in it may be split by any whitespace), a nonterminal, or "" for operands that
 * simply follow each other. One symbol may be registered at several levels, e.g. "-" as a
 * single_ and a double_ operator.
 */
public class GrammarOperatorList {
    /**
     * The symbol is stored untrimmed; getLevel compares it trimmed.
     */
    static class Entry {
        final String symbol;
        final GrammarOperator<?> operator;
        final int level;

        Entry(String symbol, GrammarOperator<?> operator, int level) {
            this.symbol = symbol;
            this.operator = operator;
            this.level = level;
        }
    }

    /**
     * Package-private so createExpression can read it; entries keep their registration order
     * within a level.
     */
    final List<Entry> entries = new ArrayList<>();

    protected void addOperator(String symbol, GrammarOperator<?> operator, int level) {
        entries.add(new Entry(symbol, operator, level));
    }

    /**
     * An infix operator whose symbol's value is the operator to apply.
     */
    protected void addOperator(String symbol, int level) {
        addOperator(symbol, GrammarOperator.EMPTYOPERATOR, level);
    }

    /**
     * The level of the first operator registered under the symbol, spaces around the symbol not
     * counted (as for literals); -1 when there is none.
     */
    public int getLevel(String symbol) {
        for (Entry entry : entries) {
            // Only the stored symbol is trimmed, so the argument must come without surrounding
            // spaces.
            if (entry.symbol.trim().equals(symbol)) return entry.level;
        }
        return -1;
    }
}
