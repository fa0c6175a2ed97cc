package net.galnenia.crud.util;

/**
 * One column of a stat crud: its name (the select alias), the expression for each row and the
 * expression for the total row (null leaves the column out of that query).
 */
public class Stat {
    /**
     * Written as the select alias, so it must be valid as one.
     */
    private final String name;
    private final String expression;
    private final String total;

    public Stat(String name, String expression, String total) {
        this.name = name;
        this.expression = expression;
        this.total = total;
    }

    public String getName() {
        return name;
    }

    public String getExpression() {
        return expression;
    }

    public String getTotal() {
        return total;
    }
}
