package net.galnenia.nest.cache.redis;

/**
 * An error reply of the Redis server ("-ERR ..."), or a reply the client could not take.
 */
public class RedisException extends Exception {

    private static final long serialVersionUID = 1L;

    public RedisException(String message) {
        // The message is the error line without its leading '-'.
        super(message);
    }
}
