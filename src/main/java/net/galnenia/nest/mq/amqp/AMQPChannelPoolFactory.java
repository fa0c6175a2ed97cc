/*
 * Object factory that builds a new AMQPChannelPool from its own settings on each create() call.
 */
package net.galnenia.nest.mq.amqp;

import net.galnenia.commons.util.ObjectFactory;

public class AMQPChannelPoolFactory extends AMQPChannelPoolFactory0 implements ObjectFactory<AMQPChannelPool> {
    @Override
    public AMQPChannelPool create() throws Exception {
        return createPool();
    }
}
