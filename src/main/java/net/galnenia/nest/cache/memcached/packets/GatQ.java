/*
 * AbstractTouch request fixed to opcode 30, with nothing else added.
 */
package net.galnenia.nest.cache.memcached.packets;

public class GatQ extends AbstractTouch {

    public GatQ() {
        super(30);
    }

}
