package net.galnenia.commons.grammar;

/**
 * An operator of an expression built by {@link GrammarParser#createExpression}.
 */
public interface GrammarOperator<C extends GrammarContext> {
    /**
     * Registered for an infix operator symbol whose own value (for example a nonterminal that
     * produces a GrammarOperator) is the operator to apply; it is never computed itself.
     */
    GrammarOperator<GrammarContext> EMPTYOPERATOR = new AbstractGrammarOperator<GrammarContext>(GrammarOperatorType.double_) {
        @Override
        public GrammarElement compute(GrammarElement element1, GrammarElement element2, GrammarContext context) throws GrammarException {
            // Thrown only if this placeholder itself is applied; the position reported is that of
            // the right operand.
            throw new GrammarException("operator missing", element2.getRow(), element2.getColumn());
        }
    };

    GrammarOperatorType getType();

    /**
     * element1 is null for a single_ operator.
     */
    GrammarElement compute(GrammarElement element1, GrammarElement element2, C context) throws GrammarException;
}
