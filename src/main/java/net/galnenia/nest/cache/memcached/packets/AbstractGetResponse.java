/*
 * Response base for value-returning operations, exposing flags, cas and the value body through
 * MemcachedData. The flags travel in the extras bytes. parse reads them after the superclass has
 * run, and init writes them after the superclass init, so the superclass step comes first in both
 * directions.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.MemcachedData;
import net.galnenia.nest.cache.memcached.MemcachedException;

public abstract class AbstractGetResponse extends ResponsePacket implements MemcachedData {

    private int flags;

    protected AbstractGetResponse(int opcode) {
        super(opcode);
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public long getCas() {
        return cas;
    }

    public void setCas(long cas) {
        this.cas = cas;
    }

    @Override
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    @Override
    protected void parse() throws MemcachedException {
        super.parse();
        // When the response has no extras, flags keeps its earlier value, which is zero on a fresh
        // object.
        if (extras != null) {
            flags = IOUtils.bytesToInt(extras);
        }
    }

    @Override
    protected void init() throws MemcachedException {
        super.init();
        extras = IOUtils.intToBytes(flags);
    }

    @Override
    public String toString() {
        return "[cas:" + cas + ",flags:" + flags + ",length:" + value.length + "]";
    }
}
