/*
 * Base for request packets that passes magic byte 128 to the superclass. It maps the shared
 * vbucketId_status header slot onto vbucketId: parse copies slot to field, and init copies field
 * to slot.
 */
package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.nest.cache.memcached.MemcachedException;
import net.galnenia.nest.cache.memcached.MemcachedPacket;

public abstract class RequestPacket extends MemcachedPacket {

    protected int vbucketId;

    protected RequestPacket(int opcode) {
        // 128 is the request magic byte
        super(128, opcode);
    }

    @Override
    protected void parse() throws MemcachedException {
        vbucketId = vbucketId_status;
    }

    @Override
    protected void init() throws MemcachedException {
        vbucketId_status = vbucketId;
    }

}
