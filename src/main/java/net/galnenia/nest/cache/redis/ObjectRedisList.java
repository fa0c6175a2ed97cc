package net.galnenia.nest.cache.redis;

/**
 * List and Deque view of a Redis list whose elements are objects in the client's serializer.
 */
public class ObjectRedisList extends AbstractRedisList<Object> {

    public ObjectRedisList(RedisList list) {
        super(list);
    }

    @Override
    protected byte[] encode(Object value) throws Exception {
        // Elements must be read with the same serializer that wrote them, or they no longer
        // decode.
        return list.client.toBytes(value);
    }

    @Override
    protected Object decode(byte[] bytes) throws Exception {
        return list.client.toObject(bytes);
    }
}
