/*
 * Holds the expression for the rows to skip and the expression for the row count of a limit
 * clause.
 */
package net.galnenia.thunwind.oql;

import net.galnenia.commons.grammar.Production;

/**
 * "limit count" or "limit start,count"; start is the number of rows skipped.
 */
public class OqlLimitExpression extends OqlExpression {
    private final ValueOqlExpression start;
    private final ValueOqlExpression count;

    public OqlLimitExpression(ValueOqlExpression start, ValueOqlExpression count) {
        this.start = start;
        this.count = count;
    }

    @Production(left = "<limit>", rights = {"\0limit", "<expression>", "<limit count>"})
    public static OqlLimitExpression create(ValueOqlExpression first, ValueOqlExpression second) {
        // With one expression, that expression is the count and start is null. "limit 10,20" gives
        // start 10 and count 20.
        return second == null ? new OqlLimitExpression(null, first) : new OqlLimitExpression(first, second);
    }

    public ValueOqlExpression getStart() {
        return start;
    }

    public ValueOqlExpression getCount() {
        return count;
    }
}
