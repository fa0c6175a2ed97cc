/*
 * AbstractSetResponse fixed to opcode 2, the same opcode as Add.
 */
package net.galnenia.nest.cache.memcached.packets;

public class AddResponse extends AbstractSetResponse {
    public AddResponse() {
        super(2);
    }
}
