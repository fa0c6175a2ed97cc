/*
 * AbstractGetResponse fixed to opcode 29, the same opcode as Gat.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GatResponse extends AbstractGetResponse {

    public GatResponse() {
        super(29);
    }

}
