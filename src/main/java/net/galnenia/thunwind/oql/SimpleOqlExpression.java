package net.galnenia.thunwind.oql;

/**
 * A value that needs no brackets around it in SQL: a name, a constant, a parameter or a function
 * call.
 */
public abstract class SimpleOqlExpression extends ValueOqlExpression {
}
