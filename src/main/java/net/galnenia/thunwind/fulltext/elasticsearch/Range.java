/*
 * Holds up to four bounds, each an untyped object such as a number or string, so one class serves
 * any field type.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * Bounds of a range query; unset bounds stay null and are left out.
 */
public class Range {
    /**
     * Exclusive lower bound, as in Elasticsearch range queries; gte is the inclusive one.
     */
    private Object gt;
    private Object gte;
    /**
     * Exclusive upper bound; lte is the inclusive one.
     */
    private Object lt;
    private Object lte;

    public Object getGt() {
        return gt;
    }

    public void setGt(Object gt) {
        this.gt = gt;
    }

    public Object getGte() {
        return gte;
    }

    public void setGte(Object gte) {
        this.gte = gte;
    }

    public Object getLt() {
        return lt;
    }

    public void setLt(Object lt) {
        this.lt = lt;
    }

    public Object getLte() {
        return lte;
    }

    public void setLte(Object lte) {
        this.lte = lte;
    }
}
