package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.List;

/**
 * The "hits" part of a search reply: the total and the page of hits.
 */
public class Hits {
    /**
     * An object rather than a plain number, hence HitsTotal.
     */
    private HitsTotal total;
    /**
     * One page only; the total can exceed its size.
     */
    private List<Hit> hits;

    public HitsTotal getTotal() {
        return total;
    }

    public void setTotal(HitsTotal total) {
        this.total = total;
    }

    public List<Hit> getHits() {
        return hits;
    }

    public void setHits(List<Hit> hits) {
        this.hits = hits;
    }
}
