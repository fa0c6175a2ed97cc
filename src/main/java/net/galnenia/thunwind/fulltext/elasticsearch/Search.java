package net.galnenia.thunwind.fulltext.elasticsearch;

import java.util.List;

/**
 * Body of a search or count request; paging and sort stay null (left out) unless set.
 */
public class Search {
    private final Query query;
    /**
     * from is the offset of the first hit and size the page length. For example, from 20 and size
     * 10 returns hits 21 to 30.
     */
    private Integer from;
    private Integer size;
    private List<Sort> sort;

    public Search(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public List<Sort> getSort() {
        return sort;
    }

    public void setSort(List<Sort> sort) {
        this.sort = sort;
    }
}
