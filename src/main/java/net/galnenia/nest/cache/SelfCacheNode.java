/*
 * A shared CacheNode instance that SelfCacheNodeFactory returns for the node declared as "self".
 */
package net.galnenia.nest.cache;

import net.galnenia.commons.cache.CacheNode;

public class SelfCacheNode extends CacheNode {
    public static final SelfCacheNode INSTANCE = new SelfCacheNode();
}
