package net.galnenia.thunwind.fulltext.elasticsearch;

/**
 * The "total" object of the hits of a search reply (Elasticsearch 7): the number of matches.
 */
public class HitsTotal {
    /**
     * Long, since the match count may exceed the int range.
     */
    private long value;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }
}
