/*
 * Pools AMQP channels spread over a growing list of connections. Each of the first
 * minConnectionCount channels gets a fresh connection, and later channels go to the connection
 * with the fewest open channels. Channels made here hand themselves back to the pool on close(),
 * while freeObject does the real close. A periodic heartbeat job also touches the connections
 * list, so every access to the list holds this pool's monitor, and a connection is dropped once it
 * is found closed or fails a heartbeat.
 */
package net.galnenia.nest.mq.amqp;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.pool.Pool;
import net.galnenia.commons.util.Jobs;

public class AMQPChannelPool extends Pool<AMQPChannel> {
    private AMQPConfig config;
    private List<AMQPConnection> connections = new ArrayList<>();

    /**
     * Defaults to 10; while fewer connections than this exist, createObject opens a new connection
     * for every channel.
     */
    private int minConnectionCount = 10;

    /**
     * Created once, by the first connection that negotiates a positive heartbeat, and it then
     * covers every connection in the list.
     */
    private Runnable heartbeatJob;

    public AMQPChannelPool(AMQPConfig config) {
        super("amqp");
        this.config = config;
        // The config object itself is changed, so anyone else holding it also sees the default of
        // 10.
        if (config.channelMax <= 0) {
            config.channelMax = 10;
        }
    }

    public int getMinConnectionCount() {
        return minConnectionCount;
    }

    public void setMinConnectionCount(int minConnectionCount) {
        this.minConnectionCount = minConnectionCount;
    }

    public AMQPConfig getConfig() {
        return config;
    }

    private AMQPConnection createConnection() throws Exception {
        AMQPConnection connection = new AMQPConnection(config) {
            @Override
            protected AMQPChannel createChannel(int channelId) {
                // Overriding close() makes user code return the channel to the pool; the
                // wire-level close happens in freeObject through close(0, "ok").
                return new AMQPChannel(this, channelId) {
                    @Override
                    public void close() {
                        AMQPChannelPool.this.release(this);
                    }
                };
            }
        };
        int heartbeat = connection.getHeartbeat();
        if (heartbeat > 0) {
            synchronized (this) {
                if (heartbeatJob == null) {
                    heartbeatJob = new Runnable() {
                        @Override
                        public void run() {
                            heartbeat();
                        }
                    };
                    // The period passed is heartbeat times 500, e.g. a negotiated 60 gives 30000.
                    Jobs.addJob(heartbeatJob, heartbeat * 500);
                }
            }
        }
        connections.add(connection);
        return connection;
    }

    @Override
    protected synchronized AMQPChannel createObject() throws Exception {
        if (connections.size() < minConnectionCount || config.channelMax == 1) {
            return createConnection().openChannel();
        }
        // Picks the least-loaded connection, e.g. counts [3, 1, 2] with channelMax 10 choose index
        // 1. If the smallest count has already reached channelMax, or the list is empty, a new
        // connection is opened.
        int minChannelCount = Integer.MAX_VALUE;
        int index = -1;
        for (int i = 0, n = connections.size(); i < n; i++) {
            AMQPConnection connection = connections.get(i);
            int channelCount = connection.getChannelCount();
            if (channelCount < minChannelCount) {
                index = i;
                minChannelCount = channelCount;
            }
        }

        if (index >= 0 && minChannelCount < config.channelMax) {
            return connections.get(index).openChannel();
        } else {
            return createConnection().openChannel();
        }

    }

    @Override
    protected void freeObject(AMQPChannel channel) throws Exception {
        channel.close(0, "ok");
        // With channelMax 1 each channel owns its connection, so the connection is closed and
        // forgotten along with the channel.
        if (config.channelMax == 1) {
            AMQPConnection connection = channel.getConnection();
            connection.close();
            synchronized (this) {
                connections.remove(connection);
            }
        }
    }

    @Override
    public boolean isAvailable(AMQPChannel channel) {
        if (!channel.isClosed()) return true;
        AMQPConnection connection = channel.getConnection();
        // Dropping a dead connection here keeps createObject from picking it for new channels.
        if (connection.isClosed()) {
            synchronized (this) {
                connections.remove(connection);
            }
        }
        return false;
    }

    private void heartbeat() {
        List<AMQPConnection> connections;
        synchronized (this) {
            // Copying under the lock lets the network writes below run without blocking pool
            // callers.
            connections = new ArrayList<>(this.connections);
        }
        for (AMQPConnection connection : connections) {
            boolean b = false;
            if (!connection.isClosed()) {
                try {
                    connection.heartbeat();
                    b = true;
                } catch (Throwable ex) {
                    connection.close();
                }
            }
            if (!b) {
                synchronized (this) {
                    this.connections.remove(connection);
                }
            }
        }
    }
}
