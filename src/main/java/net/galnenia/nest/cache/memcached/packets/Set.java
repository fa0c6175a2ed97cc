/*
 * Pins an AbstractSet request to opcode 1 and adds nothing else.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Set extends AbstractSet {

    public Set() {
        super(1);
    }

}
