package net.galnenia.nest.cache.memcached.packets;

import net.galnenia.nest.cache.memcached.MemcachedException;
import net.galnenia.nest.cache.memcached.MemcachedPacket;
import net.galnenia.nest.cache.memcached.ResponseStatus;

/**
 * A reply; the shared header field holds its status. Any status but NO_ERROR is thrown as a
 * MemcachedException once the whole packet is read, so the stream stays in step.
 */
public abstract class ResponsePacket extends MemcachedPacket {

    protected int status;

    protected ResponsePacket(int opcode) {
        // 129 is the response magic byte
        super(129, opcode);
    }

    @Override
    protected void parse() throws MemcachedException {
        // In a response the header field that requests use for the vbucket id holds the status.
        status = vbucketId_status;
        if (status != ResponseStatus.NO_ERROR) {
            String message = ResponseStatus.getMessage(status);
            // An error reply carries its text in the body.
            if (message == null) {
                // The body is decoded with the platform charset.
                message = value == null ? "status " + status : new String(value);
            }
            throw new MemcachedException(status, message);
        }
    }

    @Override
    protected void init() throws MemcachedException {
        // init writes the status back, so a response packet can also be encoded.
        vbucketId_status = status;
    }

}
