package net.galnenia.commons.grammar;

/**
 * single_: a prefix operator with one operand; double_: an infix operator with two.
 */
public enum GrammarOperatorType {
    /**
     * createExpression makes "op operand" rules for single_ and "operand op operand" chains for
     * double_.
     */
    single_, double_
}
