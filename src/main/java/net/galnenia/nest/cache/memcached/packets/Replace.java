/*
 * Pins an AbstractSet request to opcode 3 and adds nothing else.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Replace extends AbstractSet {

    public Replace() {
        super(3);
    }

}
