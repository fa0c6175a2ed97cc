package net.galnenia.nest.cache.redis;

import java.io.IOException;

/**
 * Redis sorted set bound to one key, with raw byte members ordered by a float score.
 */
public class RedisSortedSet implements RedisCmd {

    RedisClient client;
    String name;

    RedisSortedSet(RedisClient client, String name) {
        this.client = client;
        this.name = name;
    }

    /**
     * Redis spells infinite scores "+inf" and "-inf".
     */
    private byte[] score(float score) {
        if (score == Float.POSITIVE_INFINITY) {
            return client.toBytes("+inf");
        }
        if (score == Float.NEGATIVE_INFINITY) {
            return client.toBytes("-inf");
        }
        // Float.toString gives text such as 1.5 or 1.0E10, and Redis parses both as a score.
        return client.toBytes(score);
    }

    public boolean del() throws RedisException, IOException {
        return client.del(name) > 0;
    }

    public int card() throws RedisException, IOException {
        return (Integer) client.cmd(ZCARD, name);
    }

    /**
     * @return the position by ascending score, or null when the value is not a member
     */
    public Integer rank(byte[] value) throws RedisException, IOException {
        return (Integer) client.cmd(ZRANK, name, value);
    }

    /**
     * Members by position in ascending score order, both ends included; -1 is the last.
     */
    public byte[][] range(int start, int end) throws RedisException, IOException {
        // range(0, -1) lists every member, and -2 is the second to last.
        return client.toBytesArray(client.cmd(ZRANGE, name, client.toBytes(start), client.toBytes(end)));
    }

    /**
     * Members whose score lies between min and max, both included.
     */
    public byte[][] rangeByScore(float min, float max) throws RedisException, IOException {
        // An infinite bound leaves that end open, as in rangeByScore(5, Float.POSITIVE_INFINITY).
        return client.toBytesArray(client.cmd(ZRANGEBYSCORE, name, score(min), score(max)));
    }

    /**
     * Adds the member or updates its score.
     *
     * @return true if the member is new
     */
    public boolean add(byte[] value, float score) throws RedisException, IOException {
        // ZADD takes the score before the member.
        return client.toBoolean(client.cmd(ZADD, name, score(score), value));
    }

    /**
     * Adds or rescores all items in one request.
     *
     * @return the number of new members
     */
    @SafeVarargs
    public final int add(SortedItem<byte[]>... items) throws RedisException, IOException {
        // ZADD with no score-member pairs is an error reply, so nothing is sent.
        if (items.length == 0) {
            return 0;
        }
        // Pairs of score and member: two items give [s1, v1, s2, v2].
        byte[][] datas = new byte[items.length * 2][];
        for (int i = 0; i < items.length; i++) {
            datas[2 * i] = score(items[i].getScore());
            datas[2 * i + 1] = items[i].getValue();
        }
        return (Integer) client.cmd(ZADD, name, datas);
    }

    /**
     * @return the number of members removed
     */
    public int rem(byte[]... values) throws RedisException, IOException {
        return (Integer) client.cmd(ZREM, name, values);
    }
}
