/*
 * Response base whose body is a single long, copied between the long field and the inherited byte
 * array.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.MemcachedException;

public abstract class CrementResponse extends ResponsePacket {

    /**
     * Shadows the inherited byte-array value, so super.value means the wire bytes and value means
     * the number.
     */
    private long value;

    protected CrementResponse(int opcode) {
        super(opcode);
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    @Override
    protected void parse() throws MemcachedException {

        super.parse();
        value = IOUtils.bytesToLong(super.value);

    }

    @Override
    protected void init() throws MemcachedException {

        super.init();
        // Replaces the body with the encoded long after the superclass init has run.
        super.value = IOUtils.longToBytes(value);

    }
}
