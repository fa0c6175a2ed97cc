package net.galnenia.crud;

/**
 * Direction of an order by item.
 */
public enum OrderType {
    /**
     * Lower-case names; OrderBy.toString writes only desc and leaves asc implicit.
     */
    asc, desc
}
