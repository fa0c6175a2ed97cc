package net.galnenia.nest.mq.amqp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The channel pool against RabbitMQ on loopback (see AMQPClientTest for the settings).
 */
public class AMQPChannelPoolTest {

    @Test
    public void channelsSpreadOverConnectionsAndReturnToThePool() throws Exception {
        AMQPChannelPoolFactory factory = AMQPClientTest.configure(new AMQPChannelPoolFactory());
        factory.setChannelMax(2);
        factory.setMinConnectionCount(1);
        AMQPChannelPool pool = factory.create();

        AMQPChannel a = pool.get();
        AMQPChannel b = pool.get();
        AMQPChannel c = pool.get();
        try {
            // Two channels fill the first connection, so the third opens a second one.
            assertSame(a.getConnection(), b.getConnection());
            assertNotSame(a.getConnection(), c.getConnection());
            assertEquals(2, a.getConnection().getChannelCount());
            // The server's 60 s heartbeat is taken, and the pool sends heartbeats for it.
            assertEquals(60, a.getConnection().getHeartbeat());

            // A queue declared on one connection serves channels of the other.
            String queue = c.declareQueue(null, false, false, true).getName();
            // The default exchange "" routes by queue name, so no binding is needed across the two
            // connections.
            b.publish("pooled".getBytes(StandardCharsets.UTF_8), "", queue);
            assertEquals("pooled", new String(b.get(queue, true).getBytes(), StandardCharsets.UTF_8));

            // close() hands the channel back open; the next get reuses it.
            b.close();
            assertFalse(b.isClosed());
            assertSame(b, pool.get());
        } finally {
            // Closing both connections ends all three channels, including b, which close() left
            // open.
            a.getConnection().close();
            c.getConnection().close();
        }
    }
}
