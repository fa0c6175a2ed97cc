/*
 * Exposes one Redis list, named by the key in name, through a RedisClient. Byte-array methods send
 * list commands directly, while the String and Object variants convert values with the client's
 * toBytes, toString and toObject helpers and then call the byte-array methods or the client.
 * Insert-at-index, remove-at-index, reverse search, and forward search on servers that reject the
 * native LPOS are done by Lua scripts sent with EVAL. Redis runs each script as a single atomic
 * step, so no other client sees the list half-rebuilt. The toList and toDeque families hand out
 * List and Deque wrappers around this instance.
 */
package net.galnenia.nest.cache.redis;

import java.io.IOException;
import java.util.Deque;
import java.util.List;

import net.galnenia.commons.util.ExceptionUtils;

public class RedisList implements RedisCmd {

    /**
     * Inserts the values so the first lands at position index: the tail from index is read,
     * trimmed off, the new values appended, then the tail re-appended. Index 0 pushes the values to
     * the head last first, so they keep their order. A negative index is not handled by this
     * arithmetic.
     */
    private static final String ADD_SCRIPT = "local key = KEYS[1]\n" +
            "local index = tonumber(KEYS[2])\n" +
            "\n" +
            "if index == 0 then\n" +
            "   for i = #KEYS, 3, -1 do redis.call('LPUSH', key, KEYS[i]) end\n" +
            "else\n" +
            "   local range = redis.call('LRANGE', key, index, -1)\n" +
            "   redis.call(\"LTRIM\", key, 0, index-1)\n" +
            "   redis.call('RPUSH', key, unpack(KEYS,3))\n" +
            "   if #range > 0 then\n" +
            "     redis.call('RPUSH', key, unpack(range))\n" +
            "   end\n" +
            "end";

    /**
     * Removes and returns the element at index by reading it, saving everything after it, trimming
     * the list to the part before it and re-appending the saved part; index 0 is a plain LPOP.
     * Example: [a,b,c,d] at index 2 reads c, saves [d], trims to [a,b] and ends as [a,b,d],
     * returning c.
     */
    private static final String REM_AT_SCRIPT = "local key = KEYS[1]\n" +
            "local index = tonumber(KEYS[2])\n" +
            "\n" +
            "if index == 0 then\n" +
            "   return redis.call('LPOP', key)\n" +
            "else\n" +
            "   local value = redis.call('LINDEX', key, index)\n" +
            "   local range = redis.call('LRANGE', key, index+1, -1)\n" +
            "   redis.call(\"LTRIM\", key, 0, index-1)\n" +
            "   if #range > 0 then\n" +
            "     redis.call('RPUSH', key, unpack(range))\n" +
            "   end\n" +
            "   return value\n" +
            "end";


    /**
     * Scans forward with LINDEX from s to e inclusive and returns the first position whose element
     * equals the value, or -1; an e of -1 is first turned into the last index, LLEN-1.
     */
    private static final String LPOS_SCRIPT = "local key = KEYS[1]\n" +
            "local value = KEYS[2]\n" +
            "local s = tonumber(KEYS[3])\n" +
            "local e = tonumber(KEYS[4])\n" +
            "if e == -1 then\n" +
            "   e = redis.call('LLEN', key)-1\n" +
            "end\n" +
            "for i = s, e, 1 do\n" +
            "   local v = redis.call('LINDEX', key, i)\n" +
            "   if v == value then\n" +
            "      return i\n" +
            "   end\n" +
            "end\n" +
            "return -1";

    /**
     * Scans backward from e-1 down to s and returns the first match met from the right, or -1; an
     * e of -1 becomes LLEN, so the scan starts at the last element.
     */
    private static final String RPOS_SCRIPT = "local key = KEYS[1]\n" +
            "local value = KEYS[2]\n" +
            "local s = tonumber(KEYS[3])\n" +
            "local e = tonumber(KEYS[4])\n" +
            "if e == -1 then\n" +
            "   e = redis.call('LLEN', key)\n" +
            "end\n" +
            "for i = e-1, s, -1 do\n" +
            "   local v = redis.call('LINDEX', key, i)\n" +
            "   if v == value then\n" +
            "      return i\n" +
            "   end\n" +
            "end\n" +
            "return -1";

    /**
     * Byte forms of the LINSERT position keywords, built once and reused by insertBefore and
     * insertAfter.
     */
    public static final byte BEFORE[] = RedisUtils.toBytes("BEFORE");
    public static final byte AFTER[] = RedisUtils.toBytes("AFTER");

    /**
     * client runs every command and script below; name is the Redis key each of them targets.
     */
    RedisClient client;
    String name;

    RedisList(RedisClient client, String name) {
        this.client = client;
        this.name = name;
    }

    public boolean exists() throws RedisException, IOException {
        return client.exists(name);
    }

    public boolean del() throws RedisException, IOException {
        return client.del(name) > 0;
    }

    /**
     * Redis replies with the list length after the push, read here as an Integer; LPUSH puts each
     * value at the head in turn, so the last argument ends up first.
     */
    public int lpush(byte[]... values) throws RedisException, IOException {
        return (Integer) client.cmd("LPUSH", name, values);
    }

    public int rpush(byte[]... values) throws RedisException, IOException {
        return (Integer) client.cmd("RPUSH", name, values);
    }

    /**
     * The X forms push only when the key already exists; on a missing key Redis adds nothing and
     * replies 0.
     */
    public int lpushx(byte[]... values) throws RedisException, IOException {
        return (Integer) client.cmd("LPUSHX", name, values);
    }

    public int rpushx(byte[]... values) throws RedisException, IOException {
        return (Integer) client.cmd("RPUSHX", name, values);
    }

    /**
     * Removes and returns the head element; rpop does the same at the tail.
     */
    public byte[] lpop() throws RedisException, IOException {
        return (byte[]) client.cmd("LPOP", name);
    }

    public byte[] rpop() throws RedisException, IOException {
        return (byte[]) client.cmd("RPOP", name);
    }

    /**
     * Negative indexes count from the tail in Redis, -1 being the last element.
     */
    public byte[] index(int index) throws RedisException, IOException {
        return (byte[]) client.cmd("LINDEX", name, client.toBytes(index));
    }

    /**
     * LSET replies OK on success and checkOk checks that reply; Redis answers an index outside the
     * list with an error.
     */
    public void set(int index, byte[] value) throws RedisException, IOException {
        client.checkOk(client.cmd("LSET", name, client.toBytes(index), value));
    }

    public int insertBefore(byte[] pivot, byte[] value) throws RedisException, IOException {
        return (Integer) client.cmd("LINSERT", name, BEFORE, client.toBytes(pivot), value);
    }

    public int insertAfter(byte[] pivot, byte[] value) throws RedisException, IOException {
        return (Integer) client.cmd("LINSERT", name, AFTER, client.toBytes(pivot), value);
    }

    public byte[][] range(int start, int end) throws RedisException, IOException {
        return client.toBytesArray(client.cmd("LRANGE", name, client.toBytes(start), client.toBytes(end)));
    }

    /**
     * Redis removes up to count matches from the head when count is positive, from the tail when
     * it is negative, and all matches when it is zero, then replies with how many it removed.
     */
    public int rem(int count, byte[] value) throws RedisException, IOException {
        return (Integer) client.cmd("LREM", name, client.toBytes(count), value);
    }

    /**
     * Runs REM_AT_SCRIPT with the key and the index as its two KEYS and returns the removed
     * element's bytes.
     */
    public byte[] remAt(int index) throws RedisException, IOException {
        return (byte[]) client.eval(REM_AT_SCRIPT, new byte[][]{client.toBytes(name), client.toBytes(index)});
    }

    /**
     * Tries the native LPOS first; only an "unknown command" error, or the "syntax error" of servers
     * whose LPOS takes no start and end, switches to the Lua scan, other errors are rethrown.
     */
    public int lpos(byte[] value, int start, int end) throws RedisException, IOException {

        try {
            return (Integer) client.cmd("LPOS", name, value, client.toBytes(start), client.toBytes(end));
        } catch (RedisException ex) {
            // Servers without LPOS fall back to a Lua scan
            if (ex.getMessage() != null && (ex.getMessage().contains("unknown command") || ex.getMessage().contains("syntax error"))) {
                return (Integer) client.eval(LPOS_SCRIPT, new byte[][]{client.toBytes(name), value, client.toBytes(start), client.toBytes(end)});
            }
            throw ex;
        }
    }

    /**
     * With end -1 the Lua fallback scans up to the last element.
     */
    public int lpos(byte[] value, int start) throws RedisException, IOException {
        return lpos(value, start, -1);
    }

    public int lpos(byte[] value) throws RedisException, IOException {
        return lpos(value, 0, -1);
    }

    /**
     * Uses the Lua scan directly, with no native attempt; the shorter overloads pass -1 as end so
     * the search starts from the last element.
     */
    public int rpos(byte[] value, int start, int end) throws RedisException, IOException {
        return (Integer) client.eval(RPOS_SCRIPT, new byte[][]{client.toBytes(name), value, client.toBytes(start), client.toBytes(end)});
    }

    public int rpos(byte[] value, int start) throws RedisException, IOException {
        return rpos(value, start, -1);
    }

    public int rpos(byte[] value) throws RedisException, IOException {
        return rpos(value, 0, -1);
    }

    /**
     * Builds the raw EVAL command by hand. numkeys is values.length + 2, so the key, the index and
     * every value travel as KEYS, matching ADD_SCRIPT's KEYS[1], KEYS[2] and KEYS[3..]. Example:
     * three values give numkeys 5 in an array of 8 entries.
     */
    public void add(int index, byte[]... values) throws RedisException, IOException {
        long l = System.currentTimeMillis();
        try {
            byte[][] datas = new byte[values.length + 5][];
            datas[0] = client.toBytes("EVAL");
            datas[1] = client.toBytes(ADD_SCRIPT);
            datas[2] = client.toBytes(values.length + 2);
            datas[3] = client.toBytes(name);
            datas[4] = client.toBytes(index);

            // Copies the value references into slots 5 onward without converting them.
            System.arraycopy(values, 0, datas, 5, values.length);
            client.cmd(datas);
        } finally {
            // Runs in finally, so the elapsed time is logged whether the command succeeds or
            // throws.
            client.debug("ladd " + name + " " + index + ";consume " + (System.currentTimeMillis() - l) + " ms");
        }
    }

    /**
     * The String array goes to client.cmd as it is; no conversion to bytes happens in this method.
     */
    public int lpushString(String... values) throws RedisException, IOException {
        return (Integer) client.cmd("LPUSH", name, values);
    }

    public int rpushString(String... values) throws RedisException, IOException {
        return (Integer) client.cmd("RPUSH", name, values);
    }

    public int lpushxString(String... values) throws RedisException, IOException {
        return (Integer) client.cmd("LPUSHX", name, values);
    }

    public int rpushxString(String... values) throws RedisException, IOException {
        return (Integer) client.cmd("RPUSHX", name, values);
    }

    /**
     * Pops bytes through lpop, then turns the reply into a String with client.toString.
     */
    public String lpopString() throws RedisException, IOException {
        return client.toString(lpop());
    }

    public String rpopString() throws RedisException, IOException {
        return client.toString(rpop());
    }

    public String indexString(int index) throws RedisException, IOException {
        return client.toString(index(index));
    }

    public void setString(int index, String value) throws RedisException, IOException {
        set(index, client.toBytes(value));
    }

    public int insertStringBefore(String pivot, String value) throws RedisException, IOException {
        return insertBefore(client.toBytes(pivot), client.toBytes(value));
    }

    public int insertStringAfter(String pivot, String value) throws RedisException, IOException {
        return insertAfter(client.toBytes(pivot), client.toBytes(value));
    }

    public String[] rangeString(int start, int end) throws RedisException, IOException {
        return client.toStringArray(range(start, end));
    }

    public int remString(int count, String value) throws RedisException, IOException {
        return rem(count, client.toBytes(value));
    }

    public String remStringAt(int index) throws RedisException, IOException {
        return client.toString(remAt(index));
    }

    public int lposString(String value, int start, int end) throws RedisException, IOException {
        return lpos(client.toBytes(value), start, end);
    }

    public int lposString(String value, int start) throws RedisException, IOException {
        return lpos(client.toBytes(value), start);
    }

    public int lposString(String value) throws RedisException, IOException {
        return lpos(client.toBytes(value));
    }

    public int rposString(String value, int start, int end) throws RedisException, IOException {
        return rpos(client.toBytes(value), start, end);
    }

    public int rposString(String value, int start) throws RedisException, IOException {
        return rpos(client.toBytes(value), start);
    }

    public int rposString(String value) throws RedisException, IOException {
        return rpos(client.toBytes(value));
    }

    /**
     * Uses the same command layout as add, with each String converted by client.toBytes into slots
     * 5 onward.
     */
    public void addString(int index, String... values) throws RedisException, IOException {
        long l = System.currentTimeMillis();
        try {
            byte[][] datas = new byte[values.length + 5][];
            datas[0] = client.toBytes("EVAL");
            datas[1] = client.toBytes(ADD_SCRIPT);
            datas[2] = client.toBytes(values.length + 2);
            datas[3] = client.toBytes(name);
            datas[4] = client.toBytes(index);
            for (int i = 0; i < values.length; i++) {
                datas[5 + i] = client.toBytes(values[i]);
            }
            client.cmd(datas);
        } finally {
            client.debug("ladd " + name + " " + index + ";consume " + (System.currentTimeMillis() - l) + " ms");
        }
    }

    /**
     * Builds the whole command from the command word, the values and the key in a single
     * objectArrayToBytesArray call.
     */
    public int lpushObject(Object... values) throws RedisException, IOException {
        return (Integer) client.cmd(client.objectArrayToBytesArray("LPUSH", values, name));
    }

    public int rpushObject(Object... values) throws RedisException, IOException {
        return (Integer) client.cmd(client.objectArrayToBytesArray("RPUSH", values, name));
    }

    public int lpushxObject(Object... values) throws RedisException, IOException {
        return (Integer) client.cmd(client.objectArrayToBytesArray("LPUSHX", values, name));
    }

    public int rpushxObject(Object... values) throws RedisException, IOException {
        return (Integer) client.cmd(client.objectArrayToBytesArray("RPUSHX", values, name));
    }

    /**
     * Pops bytes through lpop and deserializes them with client.toObject, which can throw
     * ClassNotFoundException.
     */
    public Object lpopObject() throws RedisException, IOException, ClassNotFoundException {
        return client.toObject(lpop());
    }

    public Object rpopObject() throws RedisException, IOException, ClassNotFoundException {
        return client.toObject(rpop());
    }

    public Object indexObject(int index) throws RedisException, IOException, ClassNotFoundException {
        return client.toObject(index(index));
    }

    /**
     * The value becomes bytes through client.toBytes before LSET; indexObject reads it back
     * through client.toObject.
     */
    public void setObject(int index, Object value) throws RedisException, IOException {
        set(index, client.toBytes(value));
    }

    public int insertObjectBefore(Object pivot, Object value) throws RedisException, IOException {
        return insertBefore(client.toBytes(pivot), client.toBytes(value));
    }

    public int insertObjectAfter(Object pivot, Object value) throws RedisException, IOException {
        return insertAfter(client.toBytes(pivot), client.toBytes(value));
    }

    public Object[] rangeObject(int start, int end) throws RedisException, IOException, ClassNotFoundException {
        return client.toObjectArray(range(start, end));
    }

    public int remObject(int count, Object value) throws RedisException, IOException {
        return rem(count, client.toBytes(value));
    }

    /**
     * remAt has already removed the element before conversion. A ClassNotFoundException from
     * toObject goes to ExceptionUtils.wrapException, and null is returned if that call returns.
     */
    public Object remObjectAt(int index) throws RedisException, IOException {
        byte[] bs = remAt(index);
        try {
            return client.toObject(bs);
        } catch (ClassNotFoundException ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    public int lposObject(Object value, int start, int end) throws RedisException, IOException {
        return lpos(client.toBytes(value), start, end);
    }

    public int lposObject(Object value, int start) throws RedisException, IOException {
        return lpos(client.toBytes(value), start);
    }

    public int lposObject(Object value) throws RedisException, IOException {
        return lpos(client.toBytes(value));
    }

    public int rposObject(Object value, int start, int end) throws RedisException, IOException {
        return rpos(client.toBytes(value), start, end);
    }

    public int rposObject(Object value, int start) throws RedisException, IOException {
        return rpos(client.toBytes(value), start);
    }

    public int rposObject(Object value) throws RedisException, IOException {
        return rpos(client.toBytes(value));
    }

    /**
     * Uses the same layout as add, with each Object converted by client.toBytes, the conversion
     * the other Object methods use.
     */
    public void addObject(int index, Object... values) throws RedisException, IOException {
        long l = System.currentTimeMillis();
        try {
            byte[][] datas = new byte[values.length + 5][];
            datas[0] = client.toBytes("EVAL");
            datas[1] = client.toBytes(ADD_SCRIPT);
            datas[2] = client.toBytes(values.length + 2);
            datas[3] = client.toBytes(name);
            datas[4] = client.toBytes(index);
            for (int i = 0; i < values.length; i++) {
                datas[5 + i] = client.toBytes(values[i]);
            }
            client.cmd(datas);
        } finally {
            client.debug("ladd " + name + " " + index + ";consume " + (System.currentTimeMillis() - l) + " ms");
        }
    }

    public int len() throws RedisException, IOException {
        return (Integer) client.cmd("LLEN", name);
    }

    /**
     * LTRIM keeps only the elements from start to end inclusive and deletes the key if none
     * remain.
     */
    public void trim(int start, int end) throws RedisException, IOException {
        client.checkOk(client.cmd("LTRIM", name, client.toBytes(start), client.toBytes(end)));
    }

    /**
     * LTRIM 0 -1 keeps every element, so the list content stays as it is.
     */
    public void trim() throws RedisException, IOException {
        trim(0, -1);
    }

    /**
     * Each call builds a new wrapper around this RedisList; toList and toDeque create the same
     * class, so the object works as both List and Deque.
     */
    public List<byte[]> toList() {
        return new BytesRedisList(this);
    }

    public List<String> toStringList() {
        return new StringRedisList(this);
    }

    public List<Object> toObjectList() {
        return new ObjectRedisList(this);
    }

    public Deque<byte[]> toDeque() {
        return new BytesRedisList(this);
    }

    public Deque<String> toStringDeque() {
        return new StringRedisList(this);
    }

    public Deque<Object> toObjectDeque() {
        return new ObjectRedisList(this);
    }
}
