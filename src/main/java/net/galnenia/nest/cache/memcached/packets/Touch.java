/*
 * AbstractTouch request fixed to opcode 28, with nothing else added.
 */
package net.galnenia.nest.cache.memcached.packets;

public class Touch extends AbstractTouch {

    public Touch() {
        super(28);
    }

}
