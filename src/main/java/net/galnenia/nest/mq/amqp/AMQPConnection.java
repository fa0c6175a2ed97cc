/*
 * Opens one TCP connection to an AMQP broker and, inside the constructor, sends the protocol
 * header and runs the start, tune and open handshake. It then starts a reader thread that routes
 * each incoming frame by channel number. Channels are tracked in the channels map under this
 * object's monitor, while outgoing frames are serialized on writeLock so several threads can send.
 * The closed flag is set by close() or when the broker sends Connection.Close, after which
 * release() closes the streams and releases every tracked channel.
 */
package net.galnenia.nest.mq.amqp;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.SystemConfig;

public class AMQPConnection extends AMQPConfig implements Closeable {
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int versionMajor;
    private int versionMinor;
    private Map<String, Object> serverProperties;
    private boolean closed;
    /**
     * Next candidate channel id; ids run from 1 to 65530 and then wrap back to 1.
     */
    private int channelId = 1;
    /**
     * The broker's Connection.Close, kept only when it names both a failing class and a failing
     * method.
     */
    private Connection.Close close;

    /**
     * True until the first channel opens; only that channel applies the prefetch settings, with
     * global scope.
     */
    private boolean first = true;

    private Map<Integer, AMQPChannel> channels = new HashMap<>();

    /**
     * Separate from the object monitor, so frame writes don't contend with the channel bookkeeping
     * done under this.
     */
    private final Object writeLock = new Object();

    public AMQPConnection(AMQPConfig config) throws IOException, AMQPException {
        // The config is copied before connect(), because connect reads address, version,
        // credentials and tuning values from these inherited fields.
        config.copyTo(this);
        connect();
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public Map<String, Object> getServerProperties() {
        return serverProperties;
    }

    /**
     * Closes and clears the streams, releases every tracked channel and empties the map, so the
     * reader thread's later lookups find nothing.
     */
    private synchronized void release() {
        IOUtils.close(in, out, socket);
        in = null;
        out = null;
        socket = null;
        for (AMQPChannel channel : channels.values()) {
            channel.relaease();
        }
        channels.clear();
    }

    protected void sendFrame(AMQPFrame frame) throws IOException, AMQPException {
        synchronized (writeLock) {
            frame.write(out);
        }
    }


    protected void sendMethod(AMQPMethod method, int channel) throws IOException, AMQPException {
        synchronized (writeLock) {
            method.send(out, channel);
        }
    }

    protected void sendMethod(AMQPMethod method) throws IOException, AMQPException {
        sendMethod(method, 0);
    }

    protected AMQPFrame readFrame() throws IOException, AMQPException {
        return AMQPFrame.readFrame(in);
    }

    protected <M extends AMQPMethod> M receiveMethod(Class<M> c) throws IOException, AMQPException {
        return AMQPMethod.receive(in, c);
    }

    private void connect() throws IOException, AMQPException {
        socket = new Socket(ip, port);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        out.write("AMQP".getBytes());
        for (String s : version.split("\\."))
            out.write(Integer.parseInt(s));
        out.flush();

        try {
            // A first byte of 1 is the type octet of the expected method frame. A reply starting
            // with "AMQP" is the broker's own header giving the version it requires, which goes
            // into the exception.
            int b = AMQPUtils.readOctet(in);
            if (b != 1) {
                if (b == 'A') {
                    int b2 = AMQPUtils.readOctet(in);
                    int b3 = AMQPUtils.readOctet(in);
                    int b4 = AMQPUtils.readOctet(in);
                    if (b2 == 'M' && b3 == 'Q' && b4 == 'P') {
                        int x1 = AMQPUtils.readOctet(in);
                        int x2 = AMQPUtils.readOctet(in);
                        int x3 = AMQPUtils.readOctet(in);
                        int x4 = AMQPUtils.readOctet(in);
                        throw new AMQPException("error version,require:" + x1 + "." + x2 + "." + x3 + "." + x4);
                    }
                }
                throw new AMQPException("error response");
            } else {
                start();
            }
        } catch (Throwable ex) {
            // Any failure during the handshake closes the socket before the error is passed on.
            release();
            AMQPUtils.handleException(ex);
        }

    }

    private void start() throws IOException, AMQPException {
        MethodFrame startFrame = new MethodFrame();
        startFrame.read(in);
        AMQPMethod method = startFrame.getMethod();
        if (!(method instanceof Connection.Start)) {
            throw new AMQPException("require connection.start,but " + method.getMethodName());
        }
        Connection.Start start = (Connection.Start) method;
        this.versionMajor = start.getVersionMajor();
        this.versionMinor = start.getVersionMinor();
        this.serverProperties = start.getServerProperties();

        Connection.StartOk startOk = new Connection.StartOk();
        // The PLAIN response is a zero byte, the user name, a zero byte and the password, so "ab"
        // and "cd" give 0,a,b,0,c,d in six bytes; the array's default zeros supply the separators.
        startOk.setMechanism("PLAIN");
        // Uses the first of the broker's space-separated locales.
        startOk.setLocale(start.getLocales().split(" ")[0]);

        byte[] userNameBytes = userName.getBytes("UTF-8");
        byte[] passwordBytes = password.getBytes("UTF-8");
        byte[] response = new byte[userNameBytes.length + passwordBytes.length + 2];
        System.arraycopy(userNameBytes, 0, response, 1, userNameBytes.length);
        System.arraycopy(passwordBytes, 0, response, userNameBytes.length + 2, passwordBytes.length);
        startOk.setResponse(response);

        sendMethod(startOk);

        Connection.Tune tune = receiveMethod(Connection.Tune.class);

        int channelMax = tune.getChannelMax();
        int frameMax = tune.getFrameMax();
        int heartbeat = tune.getHeartbeat();

        // A local value of zero or less, or one above the broker's offer, is replaced, e.g. local
        // 10 against 2047 stays 10 and local 0 takes 2047. Frame size and heartbeat follow the
        // same rule.
        if (this.channelMax <= 0 || channelMax < this.channelMax) {
            this.channelMax = channelMax;
        }
        if (this.frameMax <= 0 || frameMax < this.frameMax) {
            this.frameMax = frameMax;
        }
        if (this.heartbeat <= 0 || heartbeat < this.heartbeat) {
            this.heartbeat = heartbeat;
        }

        Connection.TuneOk tuneOk = new Connection.TuneOk();
        tuneOk.setChannelMax(this.channelMax);
        tuneOk.setFrameMax(this.frameMax);
        tuneOk.setHeartbeat(this.heartbeat);
        sendMethod(tuneOk);

        Connection.Open open = new Connection.Open();
        open.setVirtualHost(virtualHost);
        sendMethod(open);
        receiveMethod(Connection.OpenOk.class);

        // reads incoming frames and dispatches them until the connection is closed
        new Thread() {
            @Override
            public void run() {
                while (!closed) {
                    try {
                        AMQPFrame frame = readFrame();
                        int channelId = frame.getChannel();
                        // Channel-0 frames go to process(), others to their channel, and frames
                        // for an unknown channel id are dropped. An error inside a channel's
                        // handler is logged and reading goes on; any other error logs and closes
                        // the connection unless it is already closed.
                        if (channelId > 0) {
                            AMQPChannel channel = getChannel(channelId);
                            if (channel != null) {
                                try {
                                    channel.process(frame);
                                } catch (Throwable ex) {
                                    if (!closed) {
                                        SystemConfig.error(ex);
                                    }
                                }
                            }
                        } else {
                            process(frame);
                        }
                    } catch (Throwable ex) {
                        if (!closed) {
                            SystemConfig.error(ex);
                            close();
                        }
                    }
                }
            }
        }.start();
    }

    public void heartbeat() throws AMQPException, IOException {
        sendFrame(HeartbeatFrame.INSTANCE);
    }

    Connection.Close getClose() {
        return close;
    }

    /**
     * Acts only on the broker's Connection.Close. It replies CloseOk first, sets closed so the
     * reader loop ends, then releases resources. A close naming both failing ids is stored for
     * getClose(); one with either id zero is logged instead.
     */
    private void process(AMQPFrame frame) throws IOException, AMQPException {
        if (frame instanceof MethodFrame) {
            AMQPMethod method = ((MethodFrame) frame).getMethod();
            if (method instanceof Connection.Close) {
                //server close
                sendMethod(new Connection.CloseOk());
                closed = true;
                Connection.Close close = (Connection.Close) method;
                int classId = close.getFailClassId();
                int methodId = close.getFailMethodId();
                if (classId > 0 && methodId > 0) {
                    this.close = close;
                }
                release();
                if (classId == 0 || methodId == 0) {
                    SystemConfig.error(new AMQPException(close.getMessage()));
                }
            }
        }
    }

    public boolean isClosed() {
        return closed;
    }


    public void close(int replyCode, String replyText) {
        // The flag is set before sending, so repeat calls and the reader thread see the connection
        // as closed. A failed send is ignored, and release() still runs.
        if (closed) return;
        closed = true;
        try {
            Connection.Close close = new Connection.Close();
            close.setReplyCode(replyCode);
            close.setReplyText(replyText);
            sendMethod(close);
        } catch (Throwable ex) {
        } finally {
            release();
        }
    }

    @Override
    public void close() {
        close(0, "ok");
    }

    protected void checkClosed() throws AMQPException {
        if (closed) {
            throw new AMQPException("connection is closed");
        }
    }


    private int getChannelId() {
        for (; ; ) {
            // Post-increment with wrap, e.g. channelId 65530 returns 65530 and the next call
            // starts again at 1. Ids still held in channels are skipped.
            int channelId = this.channelId++;
            if (this.channelId > 65530) {
                //0 is reserve,65535 is may be the limit.
                this.channelId = 1;
            }
            if (!channels.containsKey(channelId)) {
                return channelId;
            }
        }
    }

    private synchronized AMQPChannel getChannel(int channelId) {
        return channels.get(channelId);
    }

    protected AMQPChannel createChannel(int channelId) {
        return new AMQPChannel(this, channelId);
    }

    public AMQPChannel openChannel() throws IOException, AMQPException {
        checkClosed();
        AMQPChannel channel;
        // The count check and registration share one lock, so concurrent callers cannot both pass
        // channelMax. Registering before Channel.Open is sent lets the reader thread route the
        // OpenOk reply to this channel.
        synchronized (this) {
            if (channels.size() >= channelMax) {
                throw new AMQPException("exceed channel max limit,the max channel count is " + channelMax);
            }
            int channelId = getChannelId();

            channel = createChannel(channelId);
            channels.put(channelId, channel);
        }
        channel.sendMethodForOk(new Channel.Open(), Channel.OpenOk.class);

        if (first) {
            first = false;
            if (prefetchSize > 0 || prefetchCount > 0) {
                channel.qos(prefetchSize, prefetchCount, true);
            }
        }

        return channel;
    }

    void closeChannel(int channelId, int replyCode, String replyText) {
        if (closed) return;
        AMQPChannel channel = getChannel(channelId);
        if (channel == null) return;
        closeChannel(channel, replyCode, replyText);
    }

    /**
     * Sends Channel.Close and waits for CloseOk, swallowing any failure; the channel is removed
     * from the map by value either way. Does nothing once the connection is closed.
     */
    void closeChannel(AMQPChannel channel, int replyCode, String replyText) {
        if (closed) return;
        try {
            Channel.Close close = new Channel.Close();
            close.setReplyCode(replyCode);
            close.setReplyText(replyText);
            channel.sendMethodForOk(close, Channel.CloseOk.class);
            channel.setClosed();
            channel.relaease();
        } catch (Throwable ex) {
        }
        synchronized (this) {
            channels.values().remove(channel);
        }
    }


    /**
     * Forgets the channel without sending anything to the broker.
     */
    synchronized void releaseChannel(int channelId) {
        synchronized (this) {
            channels.remove(Integer.valueOf(channelId));
        }
    }

    /**
     * Read by the pool to find the least-loaded connection.
     */
    public synchronized int getChannelCount() {
        return channels.size();
    }
}
