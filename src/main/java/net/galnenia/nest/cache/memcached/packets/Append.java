package net.galnenia.nest.cache.memcached.packets;

/**
 * Add the value after the existing one; no extras, and a missing key is not stored.
 */
public class Append extends KeyRequest {

    public Append() {
        // 14 is the Append opcode of the binary protocol.
        super(14);
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
