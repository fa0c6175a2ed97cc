package net.galnenia.nest.cache.redis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;

/**
 * A subscriber on a connection of its own. start() connects and runs a daemon thread that reads
 * the pushed messages and hands each to every listener: "message" replies with their channel,
 * "pmessage" replies (from pattern subscriptions) with the channel that matched, not the pattern.
 * If the connection fails, the thread reconnects and subscribes again to everything it had.
 */
public class RedisSubscribe extends RedisClientBase {

    /**
     * Pause before reconnecting after a failed connection.
     */
    private static final int RETRY_INTERVAL = 1000;

    /**
     * Copy-on-write, so dispatch can iterate while other threads add listeners.
     */
    private final List<RedisSubscribeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * These record every subscription so a reconnect can repeat them. Insertion order keeps the
     * order of the first subscribe.
     */
    private final Set<String> channels = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<String> patterns = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Volatile, so close() on another thread stops the reading loops.
     */
    private volatile boolean started;
    /**
     * Keeps writes from subscribe callers and the reconnecting thread from interleaving on the
     * socket. It also keeps subscribe from writing while init replaces the socket.
     */
    private final Object writeLock = new Object();

    public RedisSubscribe(String ip, int port, String password, ObjectSerializer serializer) {
        super(ip, port, password, serializer);
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void start() throws IOException, RedisException {
        // A second start is ignored. After close, start connects again with a new thread.
        if (started) {
            return;
        }
        init();
        // Set before the thread starts, because run exits at once while started is false.
        started = true;
        Thread thread = new Thread(this::run, "redis-subscribe " + ip + ":" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public void addListener(RedisSubscribeListener listener) {
        listeners.add(listener);
    }

    /**
     * The confirmation comes back through the reading thread, so this returns without waiting.
     */
    public void subscribe(String... channels) throws IOException {
        // Recorded before sending, so a reconnect that happens meanwhile still includes these
        // channels.
        Collections.addAll(this.channels, channels);
        send(SUBSCRIBE, channels);
    }

    /**
     * Subscribes to glob-style patterns such as "news.*".
     */
    public void psubscribe(String... patterns) throws IOException {
        Collections.addAll(this.patterns, patterns);
        send(PSUBSCRIBE, patterns);
    }

    private void send(String cmd, String... ps) throws IOException {
        byte[][] datas = new byte[ps.length + 1][];
        datas[0] = toBytes(cmd);
        for (int i = 0; i < ps.length; i++) {
            datas[i + 1] = toBytes(ps[i]);
        }
        synchronized (writeLock) {
            RedisUtils.write(new BufferedOutputStream(socket.getOutputStream()), datas);
        }
    }

    private void run() {
        while (started) {
            try {
                // A fresh stream for each connection, since reconnect replaces the socket.
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (started) {
                    dispatch(RedisUtils.read(in));
                }
            } catch (IOException | RedisException ex) {
                // close() makes the blocked read fail. That is the normal way out and is not
                // logged.
                if (!started) {
                    return;
                }
                error("redis subscribe " + ip + ":" + port + " failed", ex);
                reconnect();
            }
        }
    }

    /**
     * Opens a new connection and subscribes it again; retried until it works or close is called.
     */
    private void reconnect() {
        IOUtils.close(socket);
        while (started) {
            try {
                // The sleep comes first, so every attempt, even the first, waits RETRY_INTERVAL
                // ms. A server that is down is tried about once a second.
                Thread.sleep(RETRY_INTERVAL);
                synchronized (writeLock) {
                    init();
                }
                // SUBSCRIBE with no channels is an error reply, so empty sets are skipped.
                if (!channels.isEmpty()) {
                    // toArray on the synchronized set holds its lock, so a concurrent subscribe
                    // cannot disturb the copy.
                    send(SUBSCRIBE, channels.toArray(new String[0]));
                }
                if (!patterns.isEmpty()) {
                    send(PSUBSCRIBE, patterns.toArray(new String[0]));
                }
                return;
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                error(ex);
                IOUtils.close(socket);
            }
        }
    }

    /**
     * ["message", channel, data] or ["pmessage", pattern, channel, data]; confirmations of
     * (un)subscribing are skipped. A failing listener is logged and does not stop the others.
     */
    private void dispatch(Object reply) {
        if (!(reply instanceof Object[])) {
            return;
        }
        Object[] array = (Object[]) reply;
        String kind = toString(array[0]);
        String channel;
        byte[] value;
        // The length checks keep a short reply from indexing past its end.
        if ("message".equals(kind) && array.length == 3) {
            channel = toString(array[1]);
            value = (byte[]) array[2];
        } else if ("pmessage".equals(kind) && array.length == 4) {
            // array[1] is the pattern. Listeners get the channel that matched it instead.
            channel = toString(array[2]);
            value = (byte[]) array[3];
        } else {
            return;
        }
        for (RedisSubscribeListener listener : listeners) {
            try {
                listener.process(channel, value, this);
            } catch (Throwable ex) {
                error("redis subscribe listener failed on " + channel, ex);
            }
        }
    }

    /**
     * Stops the reading thread and closes the connection.
     */
    @Override
    public void close() throws IOException {
        // Cleared before closing, so the reading thread sees it when its read fails and exits
        // without logging.
        started = false;
        IOUtils.close(socket);
    }
}
