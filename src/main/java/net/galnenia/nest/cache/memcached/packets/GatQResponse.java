/*
 * AbstractGetResponse fixed to opcode 30, the same opcode as GatQ.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GatQResponse extends AbstractGetResponse {

    public GatQResponse() {
        super(30);
    }

}
