/*
 * AbstractTouch request fixed to opcode 29, with nothing else added.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Gat extends AbstractTouch {

    public Gat() {
        super(29);
    }

}
