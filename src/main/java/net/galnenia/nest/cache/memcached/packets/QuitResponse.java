/*
 * Response fixed to opcode 7, with no fields beyond ResponsePacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class QuitResponse extends ResponsePacket {

    public QuitResponse() {
        super(7);
    }

}
