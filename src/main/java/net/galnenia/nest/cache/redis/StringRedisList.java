package net.galnenia.nest.cache.redis;

/**
 * List and Deque view of a Redis list whose elements are UTF-8 strings.
 */
public class StringRedisList extends AbstractRedisList<String> {

    public StringRedisList(RedisList list) {
        super(list);
    }

    @Override
    protected byte[] encode(Object value) {
        // The cast means any value that is not a String fails with ClassCastException.
        return list.client.toBytes((String) value);
    }

    @Override
    protected String decode(byte[] bytes) {
        return list.client.toString(bytes);
    }
}
