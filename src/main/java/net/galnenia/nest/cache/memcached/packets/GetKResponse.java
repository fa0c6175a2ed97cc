/*
 * AbstractGetResponse fixed to opcode 12, with no behavior of its own.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GetKResponse extends AbstractGetResponse {

    public GetKResponse() {
        super(12);
    }

}
