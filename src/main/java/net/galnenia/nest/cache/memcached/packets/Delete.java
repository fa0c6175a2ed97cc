/*
 * Key request fixed to opcode 4; the second constructor presets the key.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Delete extends KeyRequest {

    public Delete() {
        super(4);
    }

    public Delete(String key) {
        super(4);
        this.key = key;
    }

}
