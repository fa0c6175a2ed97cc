package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.MemcachedException;

/**
 * Store-family request: flags and expiry travel as eight extras bytes, the value as the body. A
 * non-zero cas makes the store succeed only while the item still has that cas.
 */
public abstract class AbstractSet extends KeyRequest {

    private int flags;
    private int expires;

    protected AbstractSet(int opcode) {
        super(opcode);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * value and cas are fields of the shared packet; this class only fills them.
     */
    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setCas(long cas) {
        this.cas = cas;
    }

    @Override
    protected void parse() throws MemcachedException {
        super.parse();
        // Reads the layout init writes: flags at offset 0, expiration at offset 4.
        flags = IOUtils.bytesToInt(extras);
        expires = IOUtils.bytesToInt(extras, 4);
    }

    @Override
    protected void init() throws MemcachedException {
        super.init();
        // extras layout: flags (4 bytes), expiration (4 bytes)
        extras = new byte[8];
        IOUtils.intToBytes(flags, extras);
        IOUtils.intToBytes(expires, extras, 4);
    }

}
