/*
 * Response fixed to opcode 4, with no fields beyond ResponsePacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class DeleteResponse extends ResponsePacket {

    public DeleteResponse() {
        super(4);
    }

}
