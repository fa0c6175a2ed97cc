package net.galnenia.thunwind.fulltext.elasticsearch;

import net.galnenia.thunwind.util.OrderType;

/**
 * The options of one sort entry, sent as {"order": "asc"} or {"order": "desc"}.
 */
public class SortInfo {
    private final OrderType order;

    /**
     * The order is the only option sent for the sort entry.
     */
    public SortInfo(OrderType order) {
        this.order = order;
    }

    public OrderType getOrder() {
        return order;
    }
}
