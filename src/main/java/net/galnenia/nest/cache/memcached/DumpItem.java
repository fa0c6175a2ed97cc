package net.galnenia.nest.cache.memcached;

/**
 * One item listed by "stats cachedump" (a reply line "ITEM key [size b; expires s]").
 */
public class DumpItem {

    /**
     * Only the key is kept; the size and expiry in the brackets are dropped.
     */
    private final String key;

    public DumpItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
