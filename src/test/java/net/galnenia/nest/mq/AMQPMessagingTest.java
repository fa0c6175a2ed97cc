/*
 * Sends messages from an AMQPProducer to an AMQPConsumer through a RabbitMQ topic exchange. The
 * consumer has an exclusive, auto-delete queue that the server names, bound with the pattern
 * order.*. The producer shares the consumer factory's channel pool. Four messages are published
 * and the test checks which ones reach the handler: a message the handler throws on is not
 * recorded, and one whose key does not match the pattern never arrives.
 */
package net.galnenia.nest.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.mq.MsgHandler;
import net.galnenia.nest.mq.amqp.AMQPChannel;
import net.galnenia.nest.mq.amqp.AMQPExchange;
import net.galnenia.nest.mq.amqp.AMQPQueue;
import net.galnenia.nest.mq.amqp.ExchangeType;

/**
 * Producer to consumer through RabbitMQ on loopback (set up by .ci/run): amqp.host, amqp.port,
 * amqp.user and amqp.password as system properties or AMQP_HOST... environment variables.
 */
public class AMQPMessagingTest {

    /**
     * The system property amqp.<name> wins, then the environment variable AMQP_<NAME>, then the
     * default; setting("port", "5672") reads amqp.port, then AMQP_PORT.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("amqp." + name);
        if (value == null) {
            value = System.getenv("AMQP_" + name.toUpperCase());
        }
        return value == null ? defaultValue : value;
    }

    private static void configure(AMQPBaseFactory factory) {
        factory.setIp(setting("host", "127.0.0.1"));
        factory.setPort(Integer.parseInt(setting("port", "5672")));
        factory.setUserName(setting("user", "guest"));
        factory.setPassword(setting("password", "guest"));
        factory.setMinConnectionCount(1);
    }

    @Test
    public void producerToConsumer() throws Exception {
        String exchangeName = "nest-test-topic-" + System.nanoTime();
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

        AMQPConsumerFactory consumerFactory = new AMQPConsumerFactory();
        configure(consumerFactory);
        AMQPQueue queue = new AMQPQueue();
        // No name is set on the queue, so the server generates one, as the assertion after create
        // checks.
        queue.setExclusive(true);
        queue.setAutoDelete(true);
        consumerFactory.setQueue(queue);
        AMQPExchange exchange = new AMQPExchange();
        exchange.setName(exchangeName);
        exchange.setType(ExchangeType.TOPIC);
        AMQPBind bind = new AMQPBind();
        bind.setExchange(exchange);
        // In a topic pattern * matches exactly one word, so order.created and order.paid match and
        // invoice.paid does not.
        bind.setKey("order.*");
        consumerFactory.setBinds(Arrays.asList(bind));
        List<MsgHandler> handlers = Arrays.asList((message, key) -> {
            // A handler that throws (its message is rejected) does not stop later deliveries.
            if ("poison".equals(message)) {
                throw new IllegalStateException("poison");
            }
            received.add(new Object[] { message, key });
        });
        consumerFactory.setHandlers(handlers);
        consumerFactory.setAutoStart(true);
        // With autoStart the consumer is already consuming when newInstance returns it.
        AMQPConsumer consumer = (AMQPConsumer) consumerFactory.create().newInstance(null, null, null);
        // The server named the queue, and the consumer took that name.
        assertTrue(consumer.getQueueName().startsWith("amq.gen-"));

        AMQPProducer producer = new AMQPProducer();
        producer.setPool(consumerFactory.getPool());
        producer.setExchangeName(exchangeName);
        // A publish without a key uses order.created, which the received map below relies on.
        producer.setKey("order.created");
        producer.init();
        try {
            producer.publish("poison");
            producer.publish(Arrays.asList("a", 1));
            producer.publish("paid", "order.paid");
            producer.publish("ignored", "invoice.paid");

            // Handlers run on a job queue, so the two messages may arrive in either order.
            Map<Object, Object> byKey = new HashMap<>();
            // Exactly two deliveries are expected: the list under order.created and "paid" under
            // order.paid.
            for (int i = 0; i < 2; i++) {
                Object[] message = received.poll(10, TimeUnit.SECONDS);
                byKey.put(message[1], message[0]);
            }
            assertEquals(Arrays.asList("a", 1), byKey.get("order.created"));
            assertEquals("paid", byKey.get("order.paid"));
            // Neither "poison" nor the invoice.paid message is recorded within 500 ms.
            assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            consumer.close();
            // The exchange is deleted on a channel from the shared pool, and then that channel and
            // its connection are closed.
            AMQPChannel channel = consumerFactory.getPool().get();
            try {
                channel.deleteExchange(exchangeName);
            } finally {
                channel.close();
                channel.getConnection().close();
            }
        }
        // After close, newInstance still returns the same consumer object.
        assertSame(consumer, consumerFactory.newInstance(null, null, null));
    }
}
