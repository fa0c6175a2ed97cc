package net.galnenia.commons.cache;

/**
 * Marker of every listener that can be added to a {@link Cache}; a cache passes each event to the
 * listeners whose kind handles it.
 */
public interface CacheEventListener {
}
