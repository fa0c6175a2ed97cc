/*
 * Crement request fixed to opcode 5, with no fields of its own.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Increment extends Crement {

    public Increment() {
        super(5);
    }

}
