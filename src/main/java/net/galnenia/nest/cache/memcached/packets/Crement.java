/*
 * Base for counter requests that carry a delta, an initial value and an expiration. All three are
 * packed into 20 bytes of extras by init and read back by parse. Each step runs after its
 * superclass step.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.MemcachedException;

public abstract class Crement extends KeyRequest {

    /**
     * Starts at 1, so init encodes a delta of 1 unless setDelta is called.
     */
    private long delta = 1;
    private long initValue;
    private int expires;

    protected Crement(int opcode) {
        super(opcode);
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public long getInitValue() {
        return initValue;
    }

    public void setInitValue(long initValue) {
        this.initValue = initValue;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    protected void init() throws MemcachedException {

        super.init();

        // extras layout: delta (8 bytes), initial value (8 bytes), expiration (4 bytes)
        extras = new byte[20];

        // Writes at offsets 0, 8 and 16 per the layout above; 8 + 8 + 4 = 20 fills the array
        // exactly.
        IOUtils.longToBytes(delta, extras);
        IOUtils.longToBytes(initValue, extras, 8);
        IOUtils.intToBytes(expires, extras, 16);

    }

    @Override
    protected void parse() throws MemcachedException {

        super.parse();

        // Reads the same three offsets, so extras must hold at least 20 bytes laid out as init
        // writes them.
        delta = IOUtils.bytesToLong(extras);
        initValue = IOUtils.bytesToLong(extras, 8);
        expires = IOUtils.bytesToInt(extras, 16);

    }
}
