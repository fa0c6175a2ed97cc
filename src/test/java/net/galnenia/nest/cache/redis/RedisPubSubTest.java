/*
 * Checks publish/subscribe against the Redis server of RedisClientTest. The first test builds a
 * consumer from a nest.xml written into the temporary web root, publishes through a RedisProducer
 * and reads what the Recorder handler queued. The second drives a RedisSubscribe directly, kills
 * its connection and checks that it subscribes again. Both tests wait through waitForSubscribers
 * before publishing, because a message sent before the server counts a subscriber is lost.
 */
package net.galnenia.nest.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.mq.MsgConsumer;
import net.galnenia.commons.mq.MsgHandler;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.mq.RedisProducer;
import net.galnenia.nest.xml.XmlInjectLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A consumer of a RedisConsumerFactory declared in nest.xml, fed by a RedisProducer on a pool of
 * the same nest.xml, on the server of RedisClientTest.
 */
public class RedisPubSubTest {

    /** The handler the consumer calls; it records the key and the message. */
    public static class Recorder implements MsgHandler {
        /**
         * The field is static because the container creates the handler from its class name in the
         * XML, so the test has no instance to hand a queue to.
         */
        static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

        @Override
        public void handle(Object message, String key) {
            // Each entry is "key=message"; for a list message the key is the channel name and the
            // message is the list's toString, for example "...=[pen, 2]".
            RECEIVED.add(key + "=" + message);
        }
    }

    @TempDir
    Path webRoot;

    /**
     * Subscribing is asynchronous: waits until the server counts the subscribers of the channel.
     */
    private static void waitForSubscribers(RedisClientPool pool, String channel, int count) throws Exception {
        try (RedisClient client = pool.get()) {
            // The loop makes up to 50 tries 100 ms apart, about 5 s in all. If the count is never
            // reached it simply returns, and the assertion that follows reports the failure.
            for (int i = 0; i < 50; i++) {
                // NUMSUB replies with the channel name and then its count, so reply[1] is the
                // count; it matches only when the client returns it as an Integer.
                Object[] reply = (Object[]) client.cmd("PUBSUB", "NUMSUB", channel);
                if (Integer.valueOf(count).equals(reply[1])) {
                    return;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    void producerMessagesReachTheConsumerByChannelAndPattern() throws Exception {
        // The nanoTime suffix makes the channel names unique to this run.
        String orders = "nest-test:orders:" + System.nanoTime();
        String news = "nest-test:news:" + System.nanoTime();
        String server = "ip=\"" + RedisClientTest.HOST + "\" port=\"" + RedisClientTest.PORT + "\"";
        // The pattern comes first: once the server counts the subscriber of the plain channel,
        // it has also taken the pattern sent before it.
        Files.write(webRoot.resolve("nest.xml"), ("<nest>"
                + "<factory name=\"redis\" type=\"net.galnenia.nest.cache.RedisClientPoolFactory\" " + server + "/>"
                + "<bean class=\"net.galnenia.nest.cache.redis.RedisClientPool\" factory=\"redis\"/>"
                + "<factory name=\"consumer\" type=\"net.galnenia.nest.mq.RedisConsumerFactory\" " + server
                + " autoStart=\"true\">"
                + "<channels><channel>" + news + ".*</channel><channel>" + orders + "</channel></channels>"
                + "<handlers><handler type=\"" + Recorder.class.getName() + "\"/></handlers>"
                + "</factory>"
                + "<bean class=\"net.galnenia.commons.mq.MsgConsumer\" name=\"orders\" factory=\"consumer\"/>"
                + "</nest>").getBytes(StandardCharsets.UTF_8));
        BeanContainer container = new BeanContainer();
        // The loader reads nest.xml from the web root and fills the container; with autoStart the
        // consumer subscribes without a start call.
        new XmlInjectLoader(webRoot.toString(), "nest.xml", container);
        MsgConsumer consumer = container.get(MsgConsumer.class, "orders");
        RedisClientPool pool = container.get(RedisClientPool.class);

        waitForSubscribers(pool, orders, 1);
        RedisProducer producer = new RedisProducer(pool, orders);
        producer.publish(Arrays.asList("pen", 2));
        assertEquals(orders + "=[pen, 2]", Recorder.RECEIVED.poll(5, TimeUnit.SECONDS));
        // news.sport matches the glob pattern news.*, and the handler receives the real channel
        // name as its key, not the pattern.
        producer.publish("goal", news + ".sport");
        assertEquals(news + ".sport=goal", Recorder.RECEIVED.poll(5, TimeUnit.SECONDS));
        // The plain news channel lacks the "." and suffix the pattern needs, so nothing arrives
        // within 300 ms.
        producer.publish("nobody", news);
        assertNull(Recorder.RECEIVED.poll(300, TimeUnit.MILLISECONDS));

        consumer.close();
        // After close the consumer unsubscribes; publish then returns the number of receivers,
        // which is 0.
        waitForSubscribers(pool, orders, 0);
        try (RedisClient client = pool.get()) {
            assertEquals(0, client.publish(orders, client.toBytes("late")));
        }
        assertTrue(Recorder.RECEIVED.isEmpty());
    }

    /**
     * A subscriber whose connection is cut connects again and keeps its subscriptions; a failing
     * listener does not keep the message from the others.
     */
    @Test
    void subscriberReconnectsAfterItsConnectionIsKilled() throws Exception {
        String channel = "nest-test:reconnect:" + System.nanoTime();
        // A pool built by hand needs init before get or getSubscribe.
        RedisClientPool pool = new RedisClientPool(RedisClientTest.HOST, RedisClientTest.PORT);
        pool.init();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        RedisSubscribe subscribe = pool.getSubscribe();
        try {
            subscribe.start();
            subscribe.subscribe(channel);
            // The throwing listener is added first, so the working listener only receives a
            // message if a failure does not stop the delivery.
            subscribe.addListener((c, value, sub) -> {
                throw new IllegalStateException("listener failure");
            });
            subscribe.addListener((c, value, sub) -> received.add(c + "=" + sub.toObject(value)));
            waitForSubscribers(pool, channel, 1);

            try (RedisClient client = pool.get()) {
                // CLIENT KILL closes every pub/sub connection on the server. The count falling to
                // 0 and then returning to 1 shows that the subscriber reconnected and subscribed
                // to the channel again.
                client.cmd("CLIENT", "KILL", "TYPE", "pubsub");
                waitForSubscribers(pool, channel, 0);
                waitForSubscribers(pool, channel, 1);
                // publishObject serializes the value, and the listener turns it back into "again"
                // with sub.toObject.
                client.publishObject(channel, "again");
            }
            assertEquals(channel + "=again", received.poll(5, TimeUnit.SECONDS));
        } finally {
            subscribe.close();
        }
        assertFalse(subscribe.isStarted());
    }
}
