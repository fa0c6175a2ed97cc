package net.galnenia.thunwind;

/**
 * Implemented by objects that know their entity key without loading the entity, such as the
 * proxies made by KeyProxy. The $ suffix keeps the names apart from bean properties.
 */
public interface KeyBean {

    /**
     * The key: the value itself for a single key, a ComplexValue for a composite one.
     */
    Object getBeanKey$();

    /**
     * The key values in key field order.
     */
    Object[] getBeanKeyArray$();
}
