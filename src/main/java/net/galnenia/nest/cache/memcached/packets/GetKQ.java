package net.galnenia.nest.cache.memcached.packets;

/**
 * Quiet get whose reply carries the key; misses produce no reply.
 */
public class GetKQ extends AbstractGet {

    public GetKQ() {
        // 13 is GetKQ; a batch needs a non-quiet request after it to end.
        super(13);
    }

}
