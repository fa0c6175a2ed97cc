package net.galnenia.nest.cache.redis;

/**
 * List and Deque view of a Redis list whose elements are the raw bytes.
 */
public class BytesRedisList extends AbstractRedisList<byte[]> {

    public BytesRedisList(RedisList list) {
        super(list);
    }

    @Override
    protected byte[] encode(Object value) {
        // The cast throws ClassCastException for anything but a byte array, so only byte arrays
        // can be stored.
        return (byte[]) value;
    }

    @Override
    protected byte[] decode(byte[] bytes) {
        return bytes;
    }
}
