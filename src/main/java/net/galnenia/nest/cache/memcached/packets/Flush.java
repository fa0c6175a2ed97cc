/*
 * Keyless request fixed to opcode 8 that carries one expiration int in extras. parse decodes it
 * and init encodes it, each after the superclass step.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.MemcachedException;

public class Flush extends RequestPacket {

    private int expires;

    public Flush() {
        super(8);
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    protected void parse() throws MemcachedException {

        super.parse();
        expires = IOUtils.bytesToInt(extras);

    }

    @Override
    protected void init() throws MemcachedException {

        super.init();
        // Replaces extras with the four encoded bytes, discarding any earlier extras content.
        extras = IOUtils.intToBytes(expires);

    }

}
