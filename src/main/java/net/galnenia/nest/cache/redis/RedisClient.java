package net.galnenia.nest.cache.redis;

import java.io.IOException;

import net.galnenia.commons.util.serializer.ObjectSerializer;

/**
 * Redis client on one connection, opened and authenticated at construction: strings, keys,
 * scripts, publishing, and the list, hash, set and sorted set views of a key.
 */
public class RedisClient extends RedisClientBase {

    /**
     * Deletes the key only while it still holds the given value.
     */
    private static final String COMPARE_AND_DEL_SCRIPT = "if redis.call('GET', KEYS[1]) == KEYS[2] then\n" +
            "   return redis.call('DEL', KEYS[1])\n" +
            "end\n" +
            "return 0";

    public RedisClient(String ip, int port, String password, ObjectSerializer serializer) throws IOException,
            RedisException {
        super(ip, port, password, serializer);
        // The connection is opened here, so a constructed client is ready to use, and a failure to
        // connect or authenticate surfaces from the constructor.
        init();
    }

    public void setSerializer(ObjectSerializer serializer) {
        // Values already stored keep the form of the serializer that wrote them; only later
        // conversions use the new one.
        this.serializer = serializer;
    }

    /**
     * The database stays selected on this connection, also for later users of a pooled client.
     */
    public void select(int db) throws IOException, RedisException {
        checkOk(cmd(SELECT, Integer.toString(db)));
    }

    /**
     * Raw bytes need no conversion; this keeps byte[] arguments from going through the
     * serializer as toBytes(Object) would.
     */
    public byte[] toBytes(byte[] value) {
        return value;
    }

    /**
     * @return the value, or null when the key is absent
     */
    public byte[] get(String key) throws IOException, RedisException {
        return (byte[]) cmd(GET, key);
    }

    public void set(String key, byte[] value) throws IOException, RedisException {
        checkOk(cmd(SET, key, value));
    }

    /**
     * @param seconds time to live in seconds
     */
    public void setEX(String key, int seconds, byte[] value) throws IOException, RedisException {
        // SETEX takes the seconds before the value, as in SETEX key 60 value.
        checkOk(cmd(SETEX, key, toBytes(seconds), value));
    }

    /**
     * Sets the key only if it does not exist yet (SET NX), with a time to live in milliseconds
     * when expire is positive.
     *
     * @return whether the key was set
     */
    public boolean setStringNEX(String key, int expire, String value) throws IOException, RedisException {
        // With expire 0 or negative the key gets no time to live. PX counts milliseconds, so 1500
        // keeps the key for 1.5 seconds.
        if (expire > 0) {
            // SET NX replies OK when it sets the key and nil when the key exists, which give true
            // and false.
            return toBoolean(cmd(SET, key, toBytes(value), toBytes("NX"), toBytes("PX"), toBytes(expire)));
        }
        return toBoolean(cmd(SET, key, toBytes(value), toBytes("NX")));
    }

    /**
     * Deletes the key only while it holds the value, in one step on the server.
     *
     * @return whether the key was deleted
     */
    public boolean compareAndDelString(String key, String value) throws IOException, RedisException {
        // Key and value go as KEYS[1] and KEYS[2], the only slots the script reads. DEL answers 1
        // on a match, and the script answers 0 otherwise.
        return toBoolean(eval(COMPARE_AND_DEL_SCRIPT, new byte[][] { toBytes(key), toBytes(value) }));
    }

    /**
     * Runs a Lua script with the given arguments as KEYS and no ARGV.
     */
    public Object eval(String script, byte[][] keys) throws IOException, RedisException {
        // EVAL script numkeys key...: two keys give [EVAL, script, 2, k1, k2].
        byte[][] datas = new byte[keys.length + 3][];
        datas[0] = toBytes(EVAL);
        datas[1] = toBytes(script);
        datas[2] = toBytes(keys.length);
        System.arraycopy(keys, 0, datas, 3, keys.length);
        return cmd(datas);
    }

    public boolean exists(String key) throws IOException, RedisException {
        return toBoolean(cmd(EXISTS, key));
    }

    /**
     * @return the number of keys deleted
     */
    public int del(String key) throws IOException, RedisException {
        // DEL on a single key replies 0 or 1.
        return (Integer) cmd(DEL, key);
    }

    public String[] keys() throws IOException, RedisException {
        // KEYS walks the whole keyspace in one call on the server.
        return keys("*");
    }

    /**
     * @param pattern glob-style pattern, such as "user:*"
     */
    public String[] keys(String pattern) throws IOException, RedisException {
        return toStringArray(cmd(KEYS, pattern));
    }

    /**
     * @return the number of subscribers that received the message
     */
    public int publish(String channel, byte[] message) throws IOException, RedisException {
        return (Integer) cmd(PUBLISH, channel, message);
    }

    /**
     * Publishes the message in the form of this client's serializer.
     */
    public int publishObject(String channel, Object message) throws IOException, RedisException {
        return publish(channel, toBytes(message));
    }

    public RedisList getList(String name) {
        return new RedisList(this, name);
    }

    public RedisMap getMap(String name) {
        return new RedisMap(this, name);
    }

    public RedisSet getSet(String name) {
        return new RedisSet(this, name);
    }

    public RedisSortedSet getSortedSet(String name) {
        return new RedisSortedSet(this, name);
    }
}
