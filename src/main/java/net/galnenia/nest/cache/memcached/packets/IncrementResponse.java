/*
 * CrementResponse fixed to opcode 5, the same opcode as Increment.
 */
package net.galnenia.nest.cache.memcached.packets;

public class IncrementResponse extends CrementResponse {

    public IncrementResponse() {
        super(5);
    }

}
