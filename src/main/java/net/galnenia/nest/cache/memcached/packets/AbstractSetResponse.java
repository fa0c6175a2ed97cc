/*
 * Response base that adds public get and set access to the inherited cas.
 */
package net.galnenia.nest.cache.memcached.packets;

public abstract class AbstractSetResponse extends ResponsePacket {

    protected AbstractSetResponse(int opcode) {
        super(opcode);
    }

    public long getCas() {
        return cas;
    }

    public void setCas(long cas) {
        this.cas = cas;
    }

}
