package net.galnenia.crud;

import java.util.Collection;

/**
 * A tree crud whose nodes can be searched by text; getParent lets the path from a found node up to
 * the root be built.
 *
 * @param <N> the node type
 * @param <K> the key type
 */
public interface SearchTreeCrud<N, K> {
    Collection<N> search(String text) throws Exception;

    boolean supportSearch() throws Exception;

    /**
     * Returning null ends the path that searchByText builds toward the root.
     */
    N getParent(N node) throws Exception;
}
