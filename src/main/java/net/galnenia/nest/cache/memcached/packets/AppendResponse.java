/*
 * AbstractSetResponse fixed to opcode 14, with no behavior of its own.
 */
package net.galnenia.nest.cache.memcached.packets;

public class AppendResponse extends AbstractSetResponse {

    public AppendResponse() {
        super(14);
    }

}
