/*
 * Key provider that returns the same fixed key for every call, whatever the target object and
 * arguments.
 */
package net.galnenia.commons.aop.cache;

public class StringCacheKeyProvider implements CacheKeyProvider {
    private String key;

    public StringCacheKeyProvider(String key) {
        this.key = key;
    }

    @Override
    public String getKey(Object obj, Object... parameters) throws Exception {
        return key;
    }
}
