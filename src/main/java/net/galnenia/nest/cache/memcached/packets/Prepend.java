package net.galnenia.nest.cache.memcached.packets;

/**
 * Add the value before the existing one; no extras, and a missing key is not stored.
 */
public class Prepend extends KeyRequest {

    public Prepend() {
        // 15 is the Prepend opcode; like Append it sends no extras.
        super(15);
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
