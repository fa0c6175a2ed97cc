/*
 * AbstractSetResponse fixed to opcode 3, the same opcode as Replace.
 */
package net.galnenia.nest.cache.memcached.packets;

public class ReplaceResponse extends AbstractSetResponse {

    public ReplaceResponse() {
        super(3);
    }

}
