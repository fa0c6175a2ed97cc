package net.galnenia.nest.cache.memcached;

/**
 * One line of a "stats cachedump" reply: "ITEM key [size b; expires s]", expires being a unix
 * time or 0 for an item that never expires.
 */
public class DumpItem {

    private final String key;
    private final int size;
    private final long expires;

    public DumpItem(String key, int size, long expires) {
        this.key = key;
        this.size = size;
        this.expires = expires;
    }

    public String getKey() {
        return key;
    }

    public int getSize() {
        return size;
    }

    public long getExpires() {
        return expires;
    }
}
