package net.galnenia.thunwind.oql.function;

/**
 * The kind of value a function parameter takes; other values are converted to it in SQL.
 */
public enum DataType {
    /**
     * string takes any value; number and date also take text, which is converted in SQL.
     */
    string, number, date
}
