package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.Production;

/**
 * "limit count" or "limit start,count"; the dialect writes it (SelectSqlQueryExpression).
 */
public class SqlLimitExpression extends SqlExpression {
    private ValueSqlExpression start;
    private ValueSqlExpression count;

    private SqlLimitExpression(ValueSqlExpression start, ValueSqlExpression count) {
        this.start = start;
        this.count = count;
    }

    /**
     * The number of rows skipped, null when none is given.
     */
    public ValueSqlExpression getStart() {
        return start;
    }

    public ValueSqlExpression getCount() {
        return count;
    }

    @Production(left = "<limit>", rights = {"\0limit", "<expression>", "<limit count>"})
    public static SqlLimitExpression create(ValueSqlExpression first, ValueSqlExpression second) {
        // A single expression is the count: "limit 10" gives start null and count 10, while "limit
        // 5,10" gives start 5 and count 10.
        return second == null ? new SqlLimitExpression(null, first) : new SqlLimitExpression(first, second);
    }
}
