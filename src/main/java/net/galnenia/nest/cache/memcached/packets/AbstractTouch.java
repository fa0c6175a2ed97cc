/*
 * Key request base that carries one expiration int in extras. parse decodes it after the
 * superclass parse. init encodes it after the superclass init, so extras holds these four bytes
 * when init returns.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.nest.cache.memcached.MemcachedException;

public abstract class AbstractTouch extends KeyRequest {

    private int expires;

    protected AbstractTouch(int opcode) {
        super(opcode);
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    protected void parse() throws MemcachedException {

        super.parse();
        expires = IOUtils.bytesToInt(extras);

    }

    @Override
    protected void init() throws MemcachedException {

        super.init();
        extras = IOUtils.intToBytes(expires);

    }

}
