/*
 * Carries out the same memcached commands over the text protocol. Each command goes out as one
 * UTF-8 line ending in CRLF, and stores add the raw data and another CRLF. Replies are read line
 * by line, and check turns error lines into MemcachedException. readValue parses get-style replies
 * and stored parses store replies. Counters follow the binary protocol's create-on-missing rule by
 * means of an extra add.
 */
package net.galnenia.nest.cache.memcached;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;

/**
 * The text protocol: a command line (and a data block for stores), answered by reply lines. It is
 * the only protocol that serves "stats cachedump". Stores report no cas here, so they return 0.
 */
public class LineCommand implements MemcachedCommand {

    public static final LineCommand INSTANCE = new LineCommand();

    private static final byte[] CRLF = { '\r', '\n' };

    /**
     * A value read from a VALUE line and its data block.
     */
    private static class Item implements MemcachedData {
        private final byte[] value;
        /**
         * Parsed unsigned, so flags above Integer.MAX_VALUE are held as negative ints.
         */
        private final int flags;
        /**
         * 0 when the VALUE line has no cas field, as after a plain get.
         */
        private final long cas;

        Item(byte[] value, int flags, long cas) {
            this.value = value;
            this.flags = flags;
            this.cas = cas;
        }

        @Override
        public byte[] getValue() {
            return value;
        }

        @Override
        public int getFlags() {
            return flags;
        }

        @Override
        public long getCas() {
            return cas;
        }
    }

    private LineCommand() {
    }

    /**
     * Sends the command line, then the data block if there is one, and returns the reply stream.
     */
    private static InputStream send(Socket socket, String line, byte[] data) throws IOException {
        // Buffered so the line, CRLF and data block go out together; the flush sends them before
        // any reply is awaited.
        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.write(CRLF);
        if (data != null) {
            out.write(data);
            out.write(CRLF);
        }
        out.flush();
        // All lines and blocks of one reply must be read through this one stream, since its buffer
        // may already hold bytes past the first line.
        return new BufferedInputStream(socket.getInputStream());
    }

    /**
     * Reads up to LF and drops every CR, so the line comes back without its ending. Bytes are
     * gathered raw and decoded once, so multibyte UTF-8 characters stay whole.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(64);
        int b;
        while ((b = in.read()) != '\n') {
            // End of stream before LF means the server closed the connection mid-reply.
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * ERROR, CLIENT_ERROR and SERVER_ERROR lines are thrown; any other line is returned.
     */
    private static String check(String line) throws MemcachedException {
        // A bare ERROR is an unknown command; the other two carry a message after the word, hence
        // startsWith.
        if ("ERROR".equals(line)) {
            throw new MemcachedException(ResponseStatus.UNKNOWN_COMMAND, line);
        }
        if (line.startsWith("CLIENT_ERROR")) {
            throw new MemcachedException(ResponseStatus.INVALID_ARGUMENTS, line);
        }
        if (line.startsWith("SERVER_ERROR")) {
            throw new MemcachedException(ResponseStatus.INTERNAL_ERROR, line);
        }
        return line;
    }

    /**
     * Returns the first reply line, already checked; callers that expect more lines use send and
     * readLine directly.
     */
    private static String call(Socket socket, String line, byte[] data) throws IOException, MemcachedException {
        return check(readLine(send(socket, line, data)));
    }

    /**
     * Reads the VALUE lines of a get-family reply up to END; returns the first item, or null.
     */
    private static MemcachedData readValue(InputStream in) throws IOException, MemcachedException {
        Item item = null;
        String line;
        // check runs on every line, so an error line mid-reply throws. Example: 'VALUE k 5 3 42',
        // then 'abc', then 'END' gives value abc, flags 5, cas 42.
        while (!"END".equals(line = check(readLine(in)))) {
            // VALUE <key> <flags> <bytes> [<cas unique>]
            String[] parts = line.split(" ");
            if (!"VALUE".equals(parts[0]) || parts.length < 4) {
                throw new MemcachedException("unexpected reply:" + line);
            }
            // The block is read by its byte count, not as a line, since the data may hold CR, LF
            // or any other byte.
            byte[] value = new byte[Integer.parseInt(parts[3])];
            if (IOUtils.readBytes(in, value) < value.length) {
                throw new EOFException();
            }
            readLine(in);
            // Only the first item is kept, but later ones are still read so that the stream ends
            // up after END.
            if (item == null) {
                long cas = parts.length > 4 ? Long.parseUnsignedLong(parts[4]) : 0;
                item = new Item(value, Integer.parseUnsignedInt(parts[2]), cas);
            }
        }
        return item;
    }

    /**
     * Maps a store reply to the result: STORED gives 0, the refusals are thrown with the status
     * the binary protocol uses for them.
     */
    private static long stored(String reply) throws MemcachedException {
        switch (reply) {
        case "STORED":
            return 0;
        case "NOT_STORED":
            throw new MemcachedException(ResponseStatus.ITEM_NOT_STORED, reply);
        case "EXISTS":
            throw new MemcachedException(ResponseStatus.KEY_EXISTS, reply);
        case "NOT_FOUND":
            throw new MemcachedException(ResponseStatus.KEY_NOT_FOUND, reply);
        default:
            throw new MemcachedException("unexpected reply:" + reply);
        }
    }

    /**
     * cas is null for every command but cas, and flags go out unsigned to match readValue.
     * Example: a 3-byte set on key k with flags 0 and expiration 60 sends 'set k 0 60 3' and then
     * the bytes.
     */
    private static long store(Socket socket, String command, String key, String cas, byte[] value, int flags,
            int expiration) throws IOException, MemcachedException {
        // <command> <key> <flags> <exptime> <bytes> [<cas unique>]
        String line = command + " " + key + " " + Integer.toUnsignedString(flags) + " " + expiration + " "
                + value.length + (cas == null ? "" : " " + cas);
        return stored(call(socket, line, value));
    }

    @Override
    public void noop(Socket socket) throws IOException, MemcachedException {
        // The text protocol has no no-op; version is the cheapest round trip.
        version(socket);
    }

    /**
     * The server closes the connection without a reply.
     */
    @Override
    public void quit(Socket socket) throws IOException, MemcachedException {
        // No reply is read, since none comes; the connection cannot carry further commands.
        send(socket, "quit", null);
    }

    @Override
    public MemcachedData get(Socket socket, String key) throws IOException, MemcachedException {
        // gets, not get, so the item comes back with its cas.
        return readValue(send(socket, "gets " + key, null));
    }

    @Override
    public long set(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
            MemcachedException {
        return store(socket, "set", key, null, value, flags, expiration);
    }

    @Override
    public long add(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
            MemcachedException {
        return store(socket, "add", key, null, value, flags, expiration);
    }

    @Override
    public long replace(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
            MemcachedException {
        return store(socket, "replace", key, null, value, flags, expiration);
    }

    @Override
    public long cas(Socket socket, String key, long cas, byte[] value, int flags, int expiration)
            throws IOException, MemcachedException {
        return store(socket, "cas", key, Long.toUnsignedString(cas), value, flags, expiration);
    }

    @Override
    public boolean delete(Socket socket, String key) throws IOException, MemcachedException {
        // Error lines were already thrown by check; DELETED and NOT_FOUND are the two normal
        // answers.
        String reply = call(socket, "delete " + key, null);
        if ("DELETED".equals(reply)) {
            return true;
        }
        if ("NOT_FOUND".equals(reply)) {
            return false;
        }
        throw new MemcachedException("unexpected reply:" + reply);
    }

    @Override
    public boolean keyExists(Socket socket, String key) throws IOException, MemcachedException {
        // A plain get is enough since the cas is unused; the value still travels over the wire.
        return readValue(send(socket, "get " + key, null)) != null;
    }

    /**
     * incr/decr of the text protocol fail on a missing key, so the initial value is then added
     * (as the binary protocol does, an expiration of -1 refuses that); if another client added
     * the key first, the change is applied to its value.
     */
    private static long crement(Socket socket, String command, String key, long delta, long initial,
            int expiration) throws IOException, MemcachedException {
        String line = command + " " + key + " " + Long.toUnsignedString(delta);
        String reply = call(socket, line, null);
        if ("NOT_FOUND".equals(reply)) {
            if (expiration == -1) {
                throw new MemcachedException(ResponseStatus.KEY_NOT_FOUND, reply);
            }
            try {
                // add creates the key only if it is still missing, and stores the counter as
                // decimal text, the form incr and decr work on. With initial 10, the bytes '10'
                // are stored and 10 is returned, without applying delta.
                store(socket, "add", key, null, Long.toUnsignedString(initial).getBytes(StandardCharsets.UTF_8), 0,
                        expiration);
                return initial;
            } catch (MemcachedException ex) {
                // NOT_STORED means another client created the key between the incr and the add;
                // any other failure propagates.
                if (ex.getStatus() != ResponseStatus.ITEM_NOT_STORED) {
                    throw ex;
                }
            }
            // Repeats the original command on the key the other client made; a second miss means
            // it was deleted again in between.
            reply = call(socket, line, null);
            if ("NOT_FOUND".equals(reply)) {
                throw new MemcachedException(ResponseStatus.KEY_NOT_FOUND, reply);
            }
        }
        try {
            // A successful incr or decr replies with the new value alone, as an unsigned decimal.
            return Long.parseUnsignedLong(reply);
        } catch (NumberFormatException ex) {
            throw new MemcachedException("unexpected reply:" + reply);
        }
    }

    @Override
    public long increment(Socket socket, String key, long delta, long initial, int expiration)
            throws IOException, MemcachedException {
        return crement(socket, "incr", key, delta, initial, expiration);
    }

    @Override
    public long decrement(Socket socket, String key, long delta, long initial, int expiration)
            throws IOException, MemcachedException {
        return crement(socket, "decr", key, delta, initial, expiration);
    }

    @Override
    public void flush(Socket socket, int delay) throws IOException, MemcachedException {
        String reply = call(socket, "flush_all " + delay, null);
        if (!"OK".equals(reply)) {
            throw new MemcachedException("unexpected reply:" + reply);
        }
    }

    @Override
    public String version(Socket socket) throws IOException, MemcachedException {
        String reply = call(socket, "version", null);
        if (!reply.startsWith("VERSION ")) {
            throw new MemcachedException("unexpected reply:" + reply);
        }
        // Drops the 8 characters of 'VERSION ', so 'VERSION x' gives 'x'.
        return reply.substring(8);
    }

    /**
     * Reads "STAT name value" lines; END, or a one-line answer such as RESET, closes the reply.
     */
    @Override
    public Map<String, String> stat(Socket socket, String args) throws IOException, MemcachedException {
        InputStream in = send(socket, args == null || args.isEmpty() ? "stats" : "stats " + args, null);
        Map<String, String> stats = new LinkedHashMap<>();
        String line;
        // The first line that does not start with 'STAT ' is consumed and not returned.
        while ((line = check(readLine(in))).startsWith("STAT ")) {
            // Looks for the space after the name from index 5, just past 'STAT '. 'STAT pid 42'
            // maps pid to 42, and a line with no value maps the name to an empty string.
            int index = line.indexOf(' ', 5);
            if (index < 0) {
                stats.put(line.substring(5), "");
            } else {
                stats.put(line.substring(5, index), line.substring(index + 1));
            }
        }
        return stats;
    }

    @Override
    public boolean touch(Socket socket, String key, int expiration) throws IOException, MemcachedException {
        String reply = call(socket, "touch " + key + " " + expiration, null);
        if ("TOUCHED".equals(reply)) {
            return true;
        }
        if ("NOT_FOUND".equals(reply)) {
            return false;
        }
        throw new MemcachedException("unexpected reply:" + reply);
    }

    @Override
    public MemcachedData gat(Socket socket, String key, int expiration) throws IOException, MemcachedException {
        // gats puts the expiration before the key and, like gets, returns the cas; null when the
        // key is missing.
        return readValue(send(socket, "gats " + expiration + " " + key, null));
    }

    @Override
    public long append(Socket socket, String key, byte[] value) throws IOException, MemcachedException {
        // append and prepend keep the item's flags and expiration, so 0 is sent for both; a
        // missing key gives NOT_STORED, which stored throws.
        return store(socket, "append", key, null, value, 0, 0);
    }

    @Override
    public long prepend(Socket socket, String key, byte[] value) throws IOException, MemcachedException {
        return store(socket, "prepend", key, null, value, 0, 0);
    }

    /**
     * Reads "ITEM key [size b; expires s]" lines up to END; a limit of 0 asks for every item the
     * server will list for the slab class.
     */
    @Override
    public void statCacheDump(Socket socket, int slabId, int limit, List<DumpItem> items) throws IOException,
            MemcachedException {
        InputStream in = send(socket, "stats cachedump " + slabId + " " + limit, null);
        String line;
        // Reading stops at the first line not starting with 'ITEM ', normally END, which is
        // consumed.
        while ((line = check(readLine(in))).startsWith("ITEM ")) {
            // The key ends where ' [' starts; 'ITEM foo [3 b; 0 s]' gives foo.
            int open = line.indexOf(" [", 5);
            if (open < 0) {
                throw new MemcachedException("unexpected reply:" + line);
            }
            // Items are added to the caller's list, which is not cleared first.
            items.add(new DumpItem(line.substring(5, open)));
        }
    }

}
