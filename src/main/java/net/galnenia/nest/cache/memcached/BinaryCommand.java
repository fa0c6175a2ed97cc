/*
 * Carries out memcached commands over the binary protocol on a socket the caller passes in. Most
 * methods fill a request packet and hand it to call, together with an empty response of the
 * matching type; call writes the request and parses one reply packet into that response. Error
 * statuses arrive as MemcachedException: get, delete, touch and gat turn KEY_NOT_FOUND into null
 * or false, and rethrow any other status. stat is the one command that reads several reply
 * packets, and the class holds no state.
 */
package net.galnenia.nest.cache.memcached;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.nest.cache.memcached.packets.AbstractSet;
import net.galnenia.nest.cache.memcached.packets.AbstractSetResponse;
import net.galnenia.nest.cache.memcached.packets.AbstractTouch;
import net.galnenia.nest.cache.memcached.packets.Add;
import net.galnenia.nest.cache.memcached.packets.AddResponse;
import net.galnenia.nest.cache.memcached.packets.Append;
import net.galnenia.nest.cache.memcached.packets.AppendResponse;
import net.galnenia.nest.cache.memcached.packets.Crement;
import net.galnenia.nest.cache.memcached.packets.CrementResponse;
import net.galnenia.nest.cache.memcached.packets.Decrement;
import net.galnenia.nest.cache.memcached.packets.DecrementResponse;
import net.galnenia.nest.cache.memcached.packets.Delete;
import net.galnenia.nest.cache.memcached.packets.DeleteResponse;
import net.galnenia.nest.cache.memcached.packets.Flush;
import net.galnenia.nest.cache.memcached.packets.FlushResponse;
import net.galnenia.nest.cache.memcached.packets.Gat;
import net.galnenia.nest.cache.memcached.packets.GatResponse;
import net.galnenia.nest.cache.memcached.packets.Get;
import net.galnenia.nest.cache.memcached.packets.GetResponse;
import net.galnenia.nest.cache.memcached.packets.Increment;
import net.galnenia.nest.cache.memcached.packets.IncrementResponse;
import net.galnenia.nest.cache.memcached.packets.Noop;
import net.galnenia.nest.cache.memcached.packets.NoopResponse;
import net.galnenia.nest.cache.memcached.packets.Prepend;
import net.galnenia.nest.cache.memcached.packets.PrependResponse;
import net.galnenia.nest.cache.memcached.packets.Quit;
import net.galnenia.nest.cache.memcached.packets.QuitResponse;
import net.galnenia.nest.cache.memcached.packets.Replace;
import net.galnenia.nest.cache.memcached.packets.ReplaceResponse;
import net.galnenia.nest.cache.memcached.packets.RequestPacket;
import net.galnenia.nest.cache.memcached.packets.ResponsePacket;
import net.galnenia.nest.cache.memcached.packets.Set;
import net.galnenia.nest.cache.memcached.packets.SetResponse;
import net.galnenia.nest.cache.memcached.packets.Stat;
import net.galnenia.nest.cache.memcached.packets.StatResponse;
import net.galnenia.nest.cache.memcached.packets.Touch;
import net.galnenia.nest.cache.memcached.packets.TouchResponse;
import net.galnenia.nest.cache.memcached.packets.Version;
import net.galnenia.nest.cache.memcached.packets.VersionResponse;

/**
 * The binary protocol: one request packet, then its reply packet. Each call reads its reply to
 * the end, so the connection can serve the next call.
 */
public class BinaryCommand implements MemcachedCommand {

    /**
     * There are no fields, so this single shared instance can be used with any number of sockets.
     */
    public static final BinaryCommand INSTANCE = new BinaryCommand();

    private BinaryCommand() {
    }

    /**
     * Writes only; reading the reply is left to the caller, which lets stat parse several packets
     * after one request.
     */
    private static void send(Socket socket, RequestPacket request) throws IOException, MemcachedException {
        // The packet is written field by field; the buffer turns it into one send, and write
        // flushes it at the end.
        request.write(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Sends the request and parses one reply into the given response, returning that same object
     * typed as passed in, so callers read the reply's fields directly.
     */
    private static <T extends ResponsePacket> T call(Socket socket, RequestPacket request, T response)
            throws IOException, MemcachedException {
        send(socket, request);
        // A new buffered stream per call is enough, because the server sends nothing after this
        // single reply until the next request.
        return MemcachedPacket.parse(new BufferedInputStream(socket.getInputStream()), response);
    }

    /**
     * A missing key is an ordinary outcome for lookups, deletes and touches, so only this status
     * is turned into a return value.
     */
    private static boolean isNotFound(MemcachedException ex) {
        return ex.getStatus() == ResponseStatus.KEY_NOT_FOUND;
    }

    @Override
    public void noop(Socket socket) throws IOException, MemcachedException {
        call(socket, new Noop(), new NoopResponse());
    }

    @Override
    public void quit(Socket socket) throws IOException, MemcachedException {
        call(socket, new Quit(), new QuitResponse());
    }

    @Override
    public MemcachedData get(Socket socket, String key) throws IOException, MemcachedException {
        try {
            // A missing key gives null instead of an exception; any other error status propagates.
            return call(socket, new Get(key), new GetResponse());
        } catch (MemcachedException ex) {
            if (isNotFound(ex)) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * Shared by set, add, replace and cas, which differ only in packet type and in the cas value,
     * where 0 means no cas check. Returns the cas the server gave the stored item.
     */
    private long store(Socket socket, AbstractSet request, AbstractSetResponse response, String key, long cas,
            byte[] value, int flags, int expiration) throws IOException, MemcachedException {
        request.setKey(key);
        request.setCas(cas);
        request.setValue(value);
        request.setFlags(flags);
        request.setExpires(expiration);
        return call(socket, request, response).getCas();
    }

    @Override
    public long set(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
            MemcachedException {
        return store(socket, new Set(), new SetResponse(), key, 0, value, flags, expiration);
    }

    @Override
    public long add(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
            MemcachedException {
        // The server refuses the add when the key already exists, and that refusal comes back as
        // MemcachedException.
        return store(socket, new Add(), new AddResponse(), key, 0, value, flags, expiration);
    }

    @Override
    public long replace(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
            MemcachedException {
        return store(socket, new Replace(), new ReplaceResponse(), key, 0, value, flags, expiration);
    }

    @Override
    public long cas(Socket socket, String key, long cas, byte[] value, int flags, int expiration)
            throws IOException, MemcachedException {
        // Same packet as set, but with the caller's cas, so the server stores only while the item
        // still has that cas; a mismatch comes back as MemcachedException.
        return store(socket, new Set(), new SetResponse(), key, cas, value, flags, expiration);
    }

    @Override
    public boolean delete(Socket socket, String key) throws IOException, MemcachedException {
        try {
            call(socket, new Delete(key), new DeleteResponse());
            // Success means the key existed and is now removed; a missing key gives false below.
            return true;
        } catch (MemcachedException ex) {
            if (isNotFound(ex)) {
                return false;
            }
            throw ex;
        }
    }

    @Override
    public boolean keyExists(Socket socket, String key) throws IOException, MemcachedException {
        // Uses a full get, so the value travels over the wire only to test presence.
        return get(socket, key) != null;
    }

    /**
     * Shared by increment and decrement; returns the counter after the change. In the binary
     * protocol the server creates a missing key with initial, except when expiration is -1
     * (0xffffffff), when it answers not found.
     */
    private long crement(Socket socket, Crement request, CrementResponse response, String key, long delta,
            long initial, int expiration) throws IOException, MemcachedException {
        request.setKey(key);
        request.setDelta(delta);
        request.setInitValue(initial);
        request.setExpires(expiration);
        return call(socket, request, response).getValue();
    }

    @Override
    public long increment(Socket socket, String key, long delta, long initial, int expiration)
            throws IOException, MemcachedException {
        return crement(socket, new Increment(), new IncrementResponse(), key, delta, initial, expiration);
    }

    @Override
    public long decrement(Socket socket, String key, long delta, long initial, int expiration)
            throws IOException, MemcachedException {
        return crement(socket, new Decrement(), new DecrementResponse(), key, delta, initial, expiration);
    }

    @Override
    public void flush(Socket socket, int delay) throws IOException, MemcachedException {
        Flush flush = new Flush();
        // The delay rides in the expires field: the server flushes after that many seconds, 0
        // meaning at once.
        flush.setExpires(delay);
        call(socket, flush, new FlushResponse());
    }

    @Override
    public String version(Socket socket) throws IOException, MemcachedException {
        return call(socket, new Version(), new VersionResponse()).getVersion();
    }

    /**
     * The server answers with one packet per statistic and ends with a packet without key.
     */
    @Override
    public Map<String, String> stat(Socket socket, String args) throws IOException, MemcachedException {
        Stat stat = new Stat();
        // Null or empty args send no key, which asks for the general statistics.
        stat.setKey(args == null || args.isEmpty() ? null : args);
        send(socket, stat);
        // One buffered stream serves every reply packet: the server sends them back to back, so a
        // fresh buffer per packet could swallow bytes of the next one.
        InputStream in = new BufferedInputStream(socket.getInputStream());
        Map<String, String> stats = new LinkedHashMap<>();
        while (true) {
            StatResponse response = MemcachedPacket.parse(in, new StatResponse());
            // The closing keyless packet ends the reply, leaving nothing of it unread on the
            // socket.
            if (response.isEnd()) {
                return stats;
            }
            stats.put(response.getName(), response.getStatValue());
        }
    }

    /**
     * Sets the key and new expiration that touch and gat share, and returns the same packet so it
     * can be passed straight to call.
     */
    private static AbstractTouch touch(AbstractTouch request, String key, int expiration) {
        request.setKey(key);
        request.setExpires(expiration);
        return request;
    }

    @Override
    public boolean touch(Socket socket, String key, int expiration) throws IOException, MemcachedException {
        try {
            // Resets the expiration without fetching the value; true if the key existed, false if
            // not.
            call(socket, touch(new Touch(), key, expiration), new TouchResponse());
            return true;
        } catch (MemcachedException ex) {
            if (isNotFound(ex)) {
                return false;
            }
            throw ex;
        }
    }

    @Override
    public MemcachedData gat(Socket socket, String key, int expiration) throws IOException, MemcachedException {
        try {
            // Fetches the value and resets its expiration in one round trip; null when the key is
            // missing.
            return call(socket, touch(new Gat(), key, expiration), new GatResponse());
        } catch (MemcachedException ex) {
            if (isNotFound(ex)) {
                return null;
            }
            throw ex;
        }
    }

    @Override
    public long append(Socket socket, String key, byte[] value) throws IOException, MemcachedException {
        // Only key and value are set, because the server keeps the item's flags and expiration. A
        // missing key is not mapped to a result here and propagates as MemcachedException.
        Append append = new Append();
        append.setKey(key);
        append.setValue(value);
        return call(socket, append, new AppendResponse()).getCas();
    }

    @Override
    public long prepend(Socket socket, String key, byte[] value) throws IOException, MemcachedException {
        Prepend prepend = new Prepend();
        prepend.setKey(key);
        prepend.setValue(value);
        return call(socket, prepend, new PrependResponse()).getCas();
    }

    /**
     * memcached serves the cache dump in its text protocol only; use LineCommand on a connection
     * of its own.
     */
    @Override
    public void statCacheDump(Socket socket, int slabId, int limit, List<DumpItem> items) throws IOException,
            MemcachedException {
        // Throws before writing anything, so nothing is left pending on the connection.
        throw new MemcachedException(ResponseStatus.NOT_SUPPORTED, "stats cachedump needs the text protocol");
    }

}
