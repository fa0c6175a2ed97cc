/*
 * Crement request fixed to opcode 6, with no fields of its own.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Decrement extends Crement {

    public Decrement() {
        super(6);
    }

}
