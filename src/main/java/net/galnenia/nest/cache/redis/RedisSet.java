package net.galnenia.nest.cache.redis;

import java.io.IOException;

/**
 * Redis set bound to one key, with raw byte members.
 */
public class RedisSet implements RedisCmd {

    RedisClient client;
    String name;

    RedisSet(RedisClient client, String name) {
        this.client = client;
        this.name = name;
    }

    public boolean del() throws RedisException, IOException {
        // True only if the key existed, so deleting a missing set gives false.
        return client.del(name) > 0;
    }

    public int card() throws RedisException, IOException {
        return (Integer) client.cmd(SCARD, name);
    }

    public boolean isMember(byte[] value) throws RedisException, IOException {
        return client.toBoolean(client.cmd(SISMEMBER, name, value));
    }

    public byte[][] members() throws RedisException, IOException {
        // Members come back in no fixed order.
        return client.toBytesArray(client.cmd(SMEMBERS, name));
    }

    /**
     * @return the number of members that were not there before
     */
    public int add(byte[]... values) throws RedisException, IOException {
        // SADD with no values is an error reply from the server.
        return (Integer) client.cmd(SADD, name, values);
    }

    /**
     * @return the number of members removed
     */
    public int rem(byte[]... values) throws RedisException, IOException {
        return (Integer) client.cmd(SREM, name, values);
    }
}
