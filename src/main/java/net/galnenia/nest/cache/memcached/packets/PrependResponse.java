/*
 * AbstractSetResponse fixed to opcode 15, with no behavior of its own.
 */
package net.galnenia.nest.cache.memcached.packets;

public class PrependResponse extends AbstractSetResponse {

    public PrependResponse() {
        super(15);
    }

}
