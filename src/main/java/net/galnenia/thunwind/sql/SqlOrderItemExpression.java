/*
 * Holds one ORDER BY item, an expression with its direction, which the grammar production builds
 * from the parsed expression and an optional direction token.
 */
package net.galnenia.thunwind.sql;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.util.OrderType;

public class SqlOrderItemExpression extends SqlExpression {

    private ValueSqlExpression expression;
    private OrderType orderType;

    public SqlOrderItemExpression(ValueSqlExpression expression, OrderType orderType) {
        this.expression = expression;
        this.orderType = orderType;
    }

    public ValueSqlExpression getExpression() {
        return expression;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    @Override
    public String toString() {
        return expression + " " + orderType;
    }

    @Production(left = "<order item>", rights = {"<expression>", "<order type>"})
    public static SqlOrderItemExpression create(ValueSqlExpression sqlExpression, Object orderType) {
        return new SqlOrderItemExpression(sqlExpression, orderType == null || "asc".equalsIgnoreCase(orderType.toString()) ? OrderType.asc : OrderType.desc);
    }
}
