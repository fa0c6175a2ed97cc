package net.galnenia.commons.grammar;

/**
 * Builds the value of a rule's left symbol from the values of its right symbols (those marked with
 * "\0" left out).
 */
public interface GrammarProduction {
    /**
     * values has one entry per right symbol not marked with "\0", in rule order. The result
     * becomes the left symbol's value.
     */
    Object product(Object[] values, GrammarContext context) throws GrammarException;
}
