/*
 * Response fixed to opcode 10, with no fields beyond ResponsePacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class NoopResponse extends ResponsePacket {

    public NoopResponse() {
        super(10);
    }

}
