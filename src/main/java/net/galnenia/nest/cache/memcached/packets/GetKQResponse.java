/*
 * AbstractGetResponse fixed to opcode 13, with no behavior of its own.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GetKQResponse extends AbstractGetResponse {

    public GetKQResponse() {
        super(13);
    }

}
