/*
 * Makes the connection settings inherited from AMQPConfig writable, one setter per field, so a
 * bean-style configuration can fill them in before a factory subclass uses them. Each setter
 * assigns its argument straight to the inherited field, with no validation and no defaulting.
 */
package net.galnenia.nest.mq.amqp;

/**
 * Base of the AMQP factories: the connection settings made writable for XML configuration.
 */
public abstract class AMQPFactory extends AMQPConfig {

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public void setChannelMax(int channelMax) {
        this.channelMax = channelMax;
    }

    public void setFrameMax(int frameMax) {
        this.frameMax = frameMax;
    }

    public void setHeartbeat(int heartbeat) {
        this.heartbeat = heartbeat;
    }

    /**
     * Prefetch values are stored as given. Zero or negative numbers pass through unchanged, and
     * nothing here limits the count to the 16 bits that basic.qos carries.
     */
    public void setPrefetchSize(int prefetchSize) {
        this.prefetchSize = prefetchSize;
    }

    public void setPrefetchCount(int prefetchCount) {
        this.prefetchCount = prefetchCount;
    }
}
