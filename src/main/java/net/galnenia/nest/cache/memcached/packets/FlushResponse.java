/*
 * Response fixed to opcode 8, with no fields beyond ResponsePacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class FlushResponse extends ResponsePacket {

    public FlushResponse() {
        super(8);
    }

}
