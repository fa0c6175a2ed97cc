/*
 * Base for AMQP bean factories that adds a serializer name and a channel pool built lazily from
 * this factory's own connection settings.
 */
package net.galnenia.nest.mq;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.mq.amqp.AMQPChannelPool;

public abstract class AMQPBaseFactory extends AMQPBaseFactory0 implements BeanFactory {

    protected AMQPChannelPool pool;

    protected String serializer;

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }

    public AMQPChannelPool getPool() {
        // A pool is built only when ip is non-empty; otherwise the set pool, possibly null, is
        // returned. A pool given to setPool is never replaced.
        if (pool == null && !StringUtils.isEmpty(ip)) {
            pool = new AMQPChannelPool(this);
            pool.setMinConnectionCount(minConnectionCount);
        }
        return pool;
    }

    public void setPool(AMQPChannelPool pool) {
        this.pool = pool;
    }

}
