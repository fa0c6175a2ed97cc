package net.galnenia.thunwind.collection;

import net.galnenia.thunwind.PersistenceException;

/**
 * An object whose real content is loaded on first use. The session keeps the loaded content in
 * its cache under the proxy (see Session.load), so the proxy's equals and hashCode must not need
 * the content.
 */
public interface LazyObjectProxy {

    /**
     * Loads the real content from the database.
     */
    Object load() throws PersistenceException;
}
