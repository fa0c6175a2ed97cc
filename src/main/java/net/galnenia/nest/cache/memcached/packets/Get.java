/*
 * AbstractGet request fixed to opcode 0, optionally built with its key.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Get extends AbstractGet {

    public Get() {
        super(0);
    }

    public Get(String key) {
        super(0, key);
    }

}
