/*
 * Collects the items of an "order by" clause through two grammar productions. The chain is
 * right-recursive: the innermost rule runs first and creates the list, and each enclosing rule
 * puts its item at the front.
 */
package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.grammar.Production;

public class OqlOrderExpression extends OqlExpression {

    private List<OqlOrderItemExpression> orders = new ArrayList<>();

    public List<OqlOrderItemExpression> getOrders() {
        return orders;
    }

    @Production(left = "<order>", rights = {"\0order", "\0by", "<order item>", "<order chain>"})
    public static OqlOrderExpression create(final OqlOrderItemExpression order, OqlOrderExpression orderList) {
        if (orderList == null) {
        	orderList = new OqlOrderExpression();
        }
        // For "order by a, b", b is added first and a is inserted before it, giving [a, b].
        orderList.orders.add(0, order);
        return orderList;
    }

    @Production(left = "<order chain>", rights = {"\0,", "<order item>", "<order chain>"})
    public static OqlOrderExpression createChain(final OqlOrderItemExpression order, final OqlOrderExpression orderList) {
        return create(order, orderList);
    }
}
