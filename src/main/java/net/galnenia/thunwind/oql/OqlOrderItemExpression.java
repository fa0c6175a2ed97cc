/*
 * Holds one order-by term, an expression with its sort direction, and builds it from the grammar
 * production.
 */
package net.galnenia.thunwind.oql;

import net.galnenia.commons.grammar.Production;
import net.galnenia.thunwind.util.OrderType;

public class OqlOrderItemExpression extends OqlExpression {

    private ValueOqlExpression expression;
    private OrderType orderType;

    public OqlOrderItemExpression(final ValueOqlExpression expression, final OrderType orderType) {
        this.expression = expression;
        this.orderType = orderType;
    }

    public ValueOqlExpression getExpression() {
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
    public static OqlOrderItemExpression create(final ValueOqlExpression sqlExpression, final Object orderType) {
        // A missing order token or "asc" in any case gives ascending; any other token, such as
        // "DESC", gives descending.
        return new OqlOrderItemExpression(sqlExpression,
                orderType == null || "asc".equalsIgnoreCase(orderType.toString()) ? OrderType.asc : OrderType.desc);
    }
}
