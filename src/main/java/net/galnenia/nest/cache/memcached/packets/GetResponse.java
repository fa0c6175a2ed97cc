/*
 * AbstractGetResponse fixed to opcode 0, the same opcode as Get.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GetResponse extends AbstractGetResponse {

    public GetResponse() {
        super(0);
    }

}
