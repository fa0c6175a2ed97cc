/*
 * Stores the operator type given at construction and returns it unchanged, leaving compute to each
 * concrete operator.
 */
package net.galnenia.commons.grammar;

/**
 * Base of operators; subclasses supply compute.
 */
public abstract class AbstractGrammarOperator<C extends GrammarContext> implements GrammarOperator<C> {
    /**
     * With single_, compute receives null as its first element.
     */
    private final GrammarOperatorType type;

    protected AbstractGrammarOperator(GrammarOperatorType type) {
        this.type = type;
    }

    @Override
    public GrammarOperatorType getType() {
        return type;
    }
}
