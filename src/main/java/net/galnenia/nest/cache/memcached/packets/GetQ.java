/*
 * AbstractGet request fixed to opcode 9, optionally built with its key.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GetQ extends AbstractGet {

    public GetQ() {
        super(9);
    }

    public GetQ(String key) {
        super(9, key);
    }

}
