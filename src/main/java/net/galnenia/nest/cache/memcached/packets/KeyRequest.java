package net.galnenia.nest.cache.memcached.packets;

/**
 * A request addressed to one key.
 */
public abstract class KeyRequest extends RequestPacket {

    protected KeyRequest(int opcode) {
        super(opcode);
    }

    /**
     * Subclasses add the value, extras or cas their opcode takes.
     */
    public void setKey(String key) {
        this.key = key;
    }

}
