/*
 * Pins an AbstractSet request to opcode 2 and adds nothing else.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Add extends AbstractSet {

    public Add() {
        super(2);
    }

}
