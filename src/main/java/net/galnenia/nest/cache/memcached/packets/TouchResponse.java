/*
 * Response fixed to opcode 28, with no fields beyond ResponsePacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class TouchResponse extends ResponsePacket {

    public TouchResponse() {
        super(28);
    }

}
