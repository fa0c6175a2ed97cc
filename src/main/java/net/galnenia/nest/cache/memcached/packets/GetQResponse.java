/*
 * AbstractGetResponse fixed to opcode 9, the same opcode as GetQ.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GetQResponse extends AbstractGetResponse {

    public GetQResponse() {
        super(9);
    }

}
