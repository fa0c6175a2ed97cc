/*
 * Object factory whose create() opens a new AMQPConnection from this factory's settings and runs
 * its handshake, throwing if connecting fails.
 */
package net.galnenia.nest.mq.amqp;

import java.io.IOException;

import net.galnenia.commons.util.ObjectFactory;

public class AMQPConnectionFactory extends AMQPFactory implements ObjectFactory<AMQPConnection> {
    @Override
    public AMQPConnection create() throws IOException, AMQPException {
        return new AMQPConnection(this);
    }
}
