/*
 * AbstractSetResponse fixed to opcode 1, the same opcode as Set.
 */
package net.galnenia.nest.cache.memcached.packets;

public class SetResponse extends AbstractSetResponse {

    public SetResponse() {
        super(1);
    }

}
