package net.galnenia.nest.cache.memcached.packets;

/**
 * Ask for statistics; the key names a group such as "items" or "slabs", none means the general
 * ones.
 */
public class Stat extends KeyRequest {

    public Stat() {
        // 16 is the Stat opcode; the server answers with a series of StatResponse packets.
        super(16);
    }

}
