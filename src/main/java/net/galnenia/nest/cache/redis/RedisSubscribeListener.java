package net.galnenia.nest.cache.redis;

/**
 * Receives the messages of a RedisSubscribe, with the channel they were published on.
 */
public interface RedisSubscribeListener {

    /**
     * Called on the reading thread, so a slow listener delays every later message.
     */
    void process(String channel, byte[] value, RedisSubscribe subscribe) throws Exception;
}
