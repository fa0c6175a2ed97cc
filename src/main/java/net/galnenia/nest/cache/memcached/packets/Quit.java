/*
 * Request fixed to opcode 7, with no fields beyond RequestPacket's.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Quit extends RequestPacket {

    public Quit() {
        super(7);
    }

}
