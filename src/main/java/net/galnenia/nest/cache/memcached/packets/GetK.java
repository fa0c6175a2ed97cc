package net.galnenia.nest.cache.memcached.packets;

/**
 * Get whose reply also carries the key.
 */
public class GetK extends AbstractGet {

    public GetK() {
        // 12 is the GetK opcode; plain Get replies omit the key.
        super(12);
    }

}
