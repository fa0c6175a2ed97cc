package net.galnenia.nest.mq.amqp;

/**
 * Connection settings shared by factories, pools and connections. Zero for channelMax, frameMax
 * or heartbeat takes the server's value during tuning; prefetch values above zero set a qos on
 * the first channel of each connection.
 */
public class AMQPConfig {
    protected String ip;
    /**
     * 5672 is the standard AMQP port for plain, non-TLS connections.
     */
    protected int port = 5672;
    /**
     * Sent dotted part by dotted part as the protocol header bytes after "AMQP".
     */
    protected String version = "0.0.9.1";
    /**
     * guest, guest and "/" are RabbitMQ's stock account and virtual host.
     */
    protected String userName = "guest";
    protected String password = "guest";
    protected String virtualHost = "/";
    protected int channelMax;
    protected int frameMax;
    protected int heartbeat;
    protected int prefetchSize;
    protected int prefetchCount;

    public int getFrameMax() {
        return frameMax;
    }

    public int getHeartbeat() {
        return heartbeat;
    }

    /**
     * Copies every setting into config.
     */
    public void copyTo(AMQPConfig config) {
        // Every field must be listed here. A setting left out keeps the target's old value on
        // copy.
        config.ip = ip;
        config.port = port;
        config.version = version;
        config.userName = userName;
        config.password = password;
        config.virtualHost = virtualHost;
        config.channelMax = channelMax;
        config.frameMax = frameMax;
        config.heartbeat = heartbeat;
        config.prefetchSize = prefetchSize;
        config.prefetchCount = prefetchCount;
    }
}
