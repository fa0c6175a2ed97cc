/*
 * Uses the low-level AMQP connection and channel against RabbitMQ: declaring and binding,
 * publishing and fetching with basic get, ack and reject, a channel error, and failed handshakes.
 * Each test opens its own connection from AMQPConnectionFactory and closes it in finally. setting
 * and configure are package-visible so other tests of the package, such as AMQPChannelPoolTest,
 * reuse the same settings.
 */
package net.galnenia.nest.mq.amqp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Runs against RabbitMQ on loopback (set up by .ci/run): amqp.host, amqp.port, amqp.user and
 * amqp.password as system properties or AMQP_HOST... environment variables.
 */
public class AMQPClientTest {

    /**
     * The system property amqp.<name> wins, then the environment variable AMQP_<NAME>, then the
     * default.
     */
    static String setting(String name, String defaultValue) {
        String value = System.getProperty("amqp." + name);
        if (value == null) {
            value = System.getenv("AMQP_" + name.toUpperCase());
        }
        return value == null ? defaultValue : value;
    }

    /**
     * It returns the same factory with its concrete type, so a caller can chain create() or set
     * more options.
     */
    static <F extends AMQPFactory> F configure(F factory) {
        factory.setIp(setting("host", "127.0.0.1"));
        factory.setPort(Integer.parseInt(setting("port", "5672")));
        factory.setUserName(setting("user", "guest"));
        factory.setPassword(setting("password", "guest"));
        return factory;
    }

    @Test
    public void connectDeclarePublishGet() throws Exception {
        AMQPConnection connection = configure(new AMQPConnectionFactory()).create();
        try {
            // RabbitMQ's server properties hold a nested table of boolean capabilities.
            Map<?, ?> capabilities = (Map<?, ?>) connection.getServerProperties().get("capabilities");
            assertEquals(Boolean.TRUE, capabilities.get("basic.nack"));
            // The negotiated frame size sizes the large body below.
            assertTrue(connection.getFrameMax() > 0);

            AMQPChannel channel = connection.openChannel();
            String exchange = "nest-test-client-" + System.nanoTime();
            channel.declareExchange(exchange, ExchangeType.DIRECT);
            // An exclusive, auto-delete queue with a server-generated name; RabbitMQ checks the
            // types of the arguments table.
            QueueInfo queue = channel.declareQueue(null, false, true, true, Map.of("x-max-length", 10, "x-queue-mode", "default"));
            assertTrue(queue.getName().startsWith("amq.gen-"));
            assertEquals(0, queue.getMessageCount());
            // The direct exchange routes only the key k1 to this queue, so the "other" message
            // below is dropped.
            channel.bind(queue.getName(), exchange, "k1");

            // The queue is still empty, so get returns null.
            assertNull(channel.get(queue.getName()));

            // A body larger than one frame travels in several body frames.
            byte[] big = new byte[connection.getFrameMax() * 2 + 5];
            for (int i = 0; i < big.length; i++) {
                big[i] = (byte) i;
            }
            channel.publish("hello".getBytes(StandardCharsets.UTF_8), exchange, "k1");
            channel.publish(big, exchange, "k1");
            channel.publish("unrouted".getBytes(StandardCharsets.UTF_8), exchange, "other");

            GetResponse first = channel.get(queue.getName());
            assertEquals("hello", new String(first.getBytes(), StandardCharsets.UTF_8));
            assertEquals(exchange, first.getExchange());
            assertEquals("k1", first.getRoutingKey());
            // The message count is 1 because the large message still waits behind "hello"; the
            // unrouted one never entered the queue.
            assertEquals(1, first.getMessageCount());
            first.ack();

            GetResponse second = channel.get(queue.getName());
            // size is the reassembled body length, equal to the array sent.
            assertEquals(big.length, second.size());
            assertArrayEquals(big, second.getBytes());
            // Rejected with requeue, the message comes back marked as redelivered.
            second.reject(true);
            GetResponse again = channel.get(queue.getName(), true);
            assertTrue(again.isRedelivered());
            assertNull(channel.get(queue.getName()));

            // The queue is empty, so deleting it reports 0 messages.
            assertEquals(0, channel.deleteQueue(queue.getName()));
            channel.deleteExchange(exchange);
            channel.close();
        } finally {
            connection.close();
        }
    }

    @Test
    public void emptyMessageIsFetched() throws Exception {
        AMQPConnection connection = configure(new AMQPConnectionFactory()).create();
        try {
            AMQPChannel channel = connection.openChannel();
            // The default exchange "" routes a message to the queue named by its routing key.
            String queue = channel.declareQueue(null, false, true, true).getName();
            channel.publish(new byte[0], "", queue);
            // An empty body arrives as a header frame with no body frame after it.
            GetResponse response = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> channel.get(queue, true));
            assertEquals(0, response.getBytes().length);
            channel.deleteQueue(queue);
            channel.close();
        } finally {
            connection.close();
        }
    }

    @Test
    public void channelErrorClosesOnlyThatChannel() throws Exception {
        AMQPConnection connection = configure(new AMQPConnectionFactory()).create();
        try {
            AMQPChannel channel = connection.openChannel();
            // Binding to a queue that does not exist, on the built-in amq.direct exchange, is a
            // channel error with code 404, and the message names Queue.Bind.
            AMQPException ex = assertThrows(AMQPException.class,
                    () -> channel.bind("nest-test-no-such-queue", "amq.direct", "k"));
            assertEquals(404, ex.getCode());
            assertTrue(ex.getMessage().contains("Queue.Bind"), ex.getMessage());
            // The server closes the channel, so any later call on it throws; the connection stays
            // usable, and a new channel declares a queue.
            assertTrue(channel.isClosed());
            assertThrows(AMQPException.class, () -> channel.declareQueue());

            AMQPChannel other = connection.openChannel();
            assertNotNull(other.declareQueue().getName());
            other.close();
        } finally {
            connection.close();
        }
    }

    @Test
    public void handshakeFailures() {
        AMQPConnectionFactory factory = configure(new AMQPConnectionFactory());
        factory.setPassword("wrong-password");
        // RabbitMQ drops the socket on a failed login.
        assertThrows(IOException.class, factory::create);

        factory = configure(new AMQPConnectionFactory());
        factory.setVersion("0.1.0.0");
        // The server answers an unsupported protocol header with the version it speaks.
        AMQPException ex = assertThrows(AMQPException.class, factory::create);
        assertTrue(ex.getMessage().endsWith("0.0.9.1"), ex.getMessage());
    }
}
