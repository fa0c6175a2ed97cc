/*
 * Key request base whose second constructor also presets the key.
 */
package net.galnenia.nest.cache.memcached.packets;

public abstract class AbstractGet extends KeyRequest {

    protected AbstractGet(int opcode) {
        super(opcode);
    }

    protected AbstractGet(int opcode, String key) {
        super(opcode);
        this.key = key;
    }

}
