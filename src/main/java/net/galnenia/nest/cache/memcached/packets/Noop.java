/*
 * Request fixed to opcode 10, with no fields beyond RequestPacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Noop extends RequestPacket {

    public Noop() {
        super(10);
    }

}
