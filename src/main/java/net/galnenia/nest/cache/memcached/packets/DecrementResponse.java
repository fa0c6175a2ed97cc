/*
 * CrementResponse fixed to opcode 6, the same opcode as Decrement.
 */
package net.galnenia.nest.cache.memcached.packets;

public class DecrementResponse extends CrementResponse {

    public DecrementResponse() {
        super(6);
    }

}
