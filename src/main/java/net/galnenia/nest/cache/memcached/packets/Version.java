/*
 * Request fixed to opcode 11, with no fields beyond RequestPacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Version extends RequestPacket {

    public Version() {
        super(11);
    }

}
