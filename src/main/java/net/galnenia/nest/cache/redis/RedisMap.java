package net.galnenia.nest.cache.redis;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Redis hash bound to one key; fields are strings, values raw bytes.
 */
public class RedisMap implements RedisCmd {

    /**
     * Scans the values of the hash for one equal to KEYS[2]; 1 if found, else 0.
     */
    private static final String VALUE_EXISTS_SCRIPT = "for _, v in ipairs(redis.call('HVALS', KEYS[1])) do\n" +
            "   if v == KEYS[2] then\n" +
            "      return 1\n" +
            "   end\n" +
            "end\n" +
            "return 0";

    RedisClient client;
    String name;

    RedisMap(RedisClient client, String name) {
        this.client = client;
        this.name = name;
    }

    public int len() throws RedisException, IOException {
        return (Integer) client.cmd(HLEN, name);
    }

    public boolean exists(String field) throws RedisException, IOException {
        return client.toBoolean(client.cmd(HEXISTS, name, field));
    }

    public boolean valueExists(byte[] value) throws RedisException, IOException {
        // The scan runs on the server, so the hash values are not sent back. It takes time in
        // proportion to the size of the hash.
        return client.toBoolean(client.eval(VALUE_EXISTS_SCRIPT, new byte[][]{client.toBytes(name), value}));
    }

    public byte[] get(String field) throws RedisException, IOException {
        return (byte[]) client.cmd(HGET, name, field);
    }

    /**
     * @return true if the field is new, false if its value was replaced
     */
    public boolean set(String field, byte[] value) throws RedisException, IOException {
        return client.toBoolean(client.cmd(HSET, name, field, value));
    }

    /**
     * @return whether the field existed
     */
    public boolean del(String field) throws RedisException, IOException {
        return client.toBoolean(client.cmd(HDEL, name, field));
    }

    /**
     * Sets all fields in one request; an empty map sends nothing.
     */
    public void mset(Map<String, byte[]> map) throws RedisException, IOException {
        // HMSET with no field pairs is an error reply, so an empty map sends nothing.
        if (map.isEmpty()) {
            return;
        }
        client.checkOk(client.cmd(client.bytesMapToBytesArray(HMSET, map, name)));
    }

    public String[] keys() throws RedisException, IOException {
        return client.toStringArray(client.cmd(HKEYS, name));
    }

    public List<byte[]> vals() throws RedisException, IOException {
        // Arrays.asList gives a fixed-size list backed by the array, so add and remove throw.
        return Arrays.asList(client.toBytesArray(client.cmd(HVALS, name)));
    }

    /**
     * Fields and values in the order the server lists them.
     */
    public Map<String, byte[]> getAll() throws RedisException, IOException {
        // A missing key replies with an empty array, which gives an empty map.
        Object[] array = (Object[]) client.cmd(HGETALL, name);
        // The array holds two items per entry, so this capacity is never outgrown.
        Map<String, byte[]> map = new LinkedHashMap<>(array.length);
        // The reply is flat, as f1, v1, f2, v2: four items give two entries. The i + 1 test keeps
        // an odd trailing item from being read.
        for (int i = 0; i + 1 < array.length; i += 2) {
            map.put(client.toString(array[i]), (byte[]) array[i + 1]);
        }
        return map;
    }
}
