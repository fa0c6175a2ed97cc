/*
 * Holds connection settings plus a minimum connection count and builds channel pools from them.
 */
package net.galnenia.nest.mq.amqp;

public abstract class AMQPChannelPoolFactory0 extends AMQPFactory {
    protected int minConnectionCount;

    public int getMinConnectionCount() {
        return minConnectionCount;
    }

    public void setMinConnectionCount(int minConnectionCount) {
        this.minConnectionCount = minConnectionCount;
    }

    public AMQPChannelPool createPool() throws Exception {
        // The pool gets this factory as its config, so the pool constructor's channelMax default
        // of 10 is written back here. minConnectionCount defaults to 0 and replaces the pool's own
        // 10 unless set.
        AMQPChannelPool pool = new AMQPChannelPool(this);
        pool.setMinConnectionCount(minConnectionCount);
        return pool;
    }

}
