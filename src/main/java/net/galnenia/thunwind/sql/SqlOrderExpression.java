/*
 * Builds the ORDER BY list during parsing. Because the chain rule is right-recursive, the last
 * item is handled first with a null list, and each earlier item is inserted at the front. Example:
 * "order by a, b" first gives [b], then [a, b].
 */
package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.grammar.Production;

public class SqlOrderExpression extends SqlExpression {

    /**
     * Holds the items in source order once parsing finishes.
     */
    private List<SqlOrderItemExpression> orders = new ArrayList<>();

    public SqlOrderExpression() {
    }

    public List<SqlOrderItemExpression> getOrders() {
        return orders;
    }

    @Production(left = "<order>", rights = {"\0order", "\0by", "<order item>", "<order chain>"})
    public static SqlOrderExpression create(SqlOrderItemExpression order, SqlOrderExpression orderList) {
        if (orderList == null) {
            orderList = new SqlOrderExpression();
        }
        // Inserting at index 0 undoes the right-to-left order in which the productions return.
        orderList.orders.add(0, order);
        return orderList;
    }

    @Production(left = "<order chain>", rights = {"\0,", "<order item>", "<order chain>"})
    public static SqlOrderExpression createChain(SqlOrderItemExpression order, SqlOrderExpression orderList) {
        return SqlOrderExpression.create(order, orderList);
    }
}
