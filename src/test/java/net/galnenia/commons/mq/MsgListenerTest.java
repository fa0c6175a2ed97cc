package net.galnenia.commons.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.cache.redis.RedisClient;
import net.galnenia.nest.cache.redis.RedisClientPool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The messaging facade wired as a web application wires it: nest.xml declares the consumer and the
 * producer named "orders" and MsgListenerResolver as a ClassResolver bean; the class scan of the
 * system XML binds OrderListener's method to the consumer and starts it. A message published
 * through the producer reaches that method. Brokers on loopback (set up by .ci/run): RabbitMQ
 * (AMQP_HOST, AMQP_PORT, AMQP_USER, AMQP_PASSWORD) and Redis (REDIS_HOST, REDIS_PORT).
 * SystemConfig is one per JVM, so each test runs in a class loader of its own.
 */
class MsgListenerTest {

    /**
     * The annotation on the class lets the class scan pick it up, and the one on the method names
     * the consumer "orders".
     */
    @MsgLisenter
    public static class OrderListener {
        /**
         * Messages arrive on another thread, so the test waits on this blocking queue with a time
         * limit.
         */
        static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

        @MsgLisenter("orders")
        public void onOrder(Object message, String key) {
            // The key is the queue or channel name, as the assertions show.
            RECEIVED.add(key + "=" + message);
        }
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null ? defaultValue : value;
    }

    @TempDir
    Path webRoot;

    @Test
    void amqpMessageReachesTheListener() throws Throwable {
        // The method is found by name through reflection, so renaming the ...0 method fails only
        // at run time.
        isolated("amqpMessageReachesTheListener0", webRoot);
    }

    static void amqpMessageReachesTheListener0(Path webRoot) throws Exception {
        // A queue of its own per run; being exclusive and autoDelete, it goes away with the
        // consumer.
        String queue = "commons-mq-test-" + System.nanoTime();
        String server = "ip=\"" + env("AMQP_HOST", "127.0.0.1") + "\" port=\"" + env("AMQP_PORT", "5672")
                + "\" userName=\"" + env("AMQP_USER", "guest") + "\" password=\"" + env("AMQP_PASSWORD", "guest") + "\"";
        // The producer publishes to the default exchange, which routes by the queue name.
        BeanContainer container = start(webRoot, ""
                + "<factory name=\"consumer\" type=\"net.galnenia.nest.mq.AMQPConsumerFactory\" " + server
                + " queueName=\"" + queue + "\"><queue exclusive=\"true\" autoDelete=\"true\"/></factory>\n"
                + "<bean class=\"net.galnenia.commons.mq.MsgConsumer\" name=\"orders\" factory=\"consumer\"/>\n"
                + "<factory name=\"producer\" type=\"net.galnenia.nest.mq.AMQPProducerFactory\" " + server
                + " key=\"" + queue + "\"/>\n"
                + "<bean class=\"net.galnenia.commons.mq.MsgProducer\" name=\"orders\" factory=\"producer\"/>\n");
        MsgConsumer consumer = container.get(MsgConsumer.class, "orders");
        try {
            // The list is the message, and its toString "[pen, 2]" is what the listener records.
            container.<MsgProducer>get(MsgProducer.class, "orders").publish(Arrays.asList("pen", 2));
            assertEquals(queue + "=[pen, 2]", OrderListener.RECEIVED.poll(10, TimeUnit.SECONDS));
        } finally {
            // Closing in finally keeps the consumer's connection from outliving the test even when
            // the assertion fails.
            consumer.close();
        }
    }

    @Test
    void redisMessageReachesTheListener() throws Throwable {
        isolated("redisMessageReachesTheListener0", webRoot);
    }

    static void redisMessageReachesTheListener0(Path webRoot) throws Exception {
        String channel = "commons-mq-test:" + System.nanoTime();
        String server = "ip=\"" + env("REDIS_HOST", "127.0.0.1") + "\" port=\"" + env("REDIS_PORT", "6379") + "\"";
        BeanContainer container = start(webRoot, ""
                + "<factory name=\"redis\" type=\"net.galnenia.nest.cache.RedisClientPoolFactory\" " + server + "/>\n"
                + "<bean class=\"net.galnenia.nest.cache.redis.RedisClientPool\" factory=\"redis\"/>\n"
                + "<factory name=\"consumer\" type=\"net.galnenia.nest.mq.RedisConsumerFactory\" " + server + ">"
                + "<channels><channel>" + channel + "</channel></channels></factory>\n"
                + "<bean class=\"net.galnenia.commons.mq.MsgConsumer\" name=\"orders\" factory=\"consumer\"/>\n"
                + "<bean class=\"net.galnenia.commons.mq.MsgProducer\" name=\"orders\" factory=\"constructor\""
                + " imp=\"net.galnenia.nest.mq.RedisProducer\" scope=\"singleton\"><pool/><key>" + channel + "</key></bean>\n");
        MsgConsumer consumer = container.get(MsgConsumer.class, "orders");
        try {
            // Subscribing is asynchronous: waits until the server counts the subscriber.
            try (RedisClient client = container.<RedisClientPool>get(RedisClientPool.class).get()) {
                // NUMSUB answers [channel, count], so index 1 is the count. It waits at most 50 ×
                // 100 ms = 5 s. A Redis publish with no subscriber is dropped, so publishing
                // earlier would lose the message. After 5 s it publishes anyway, and the poll
                // below fails.
                for (int i = 0; i < 50 && !Integer.valueOf(1).equals(((Object[]) client.cmd("PUBSUB", "NUMSUB", channel))[1]); i++) {
                    Thread.sleep(100);
                }
            }
            container.<MsgProducer>get(MsgProducer.class, "orders").publish(Arrays.asList("pen", 2));
            assertEquals(channel + "=[pen, 2]", OrderListener.RECEIVED.poll(5, TimeUnit.SECONDS));
        } finally {
            consumer.close();
        }
    }

    /**
     * Writes the web application (system XML, nest.xml with the given beans plus the resolver, the
     * listener class) and starts it as arachne's PageInit does: class folder, system XML, class scan.
     */
    private static BeanContainer start(Path webRoot, String beans) throws Exception {
        Path webInf = Files.createDirectories(webRoot.resolve("WEB-INF"));
        write(webInf.resolve("cyan.xml"), "<cyan><beanProvider type=\"net.galnenia.nest.BeanContainerFactory\"/></cyan>");
        write(webInf.resolve("nest.xml"), "<nest>\n" + beans
                + "<bean class=\"net.galnenia.commons.util.ClassResolver\" factory=\"constructor\""
                + " imp=\"net.galnenia.commons.mq.MsgListenerResolver\" scope=\"singleton\"/>\n</nest>");
        // The class file is copied under its package path in WEB-INF/classes, where the class scan
        // looks for it.
        Path file = webInf.resolve("classes/" + OrderListener.class.getName().replace('.', '/') + ".class");
        Files.createDirectories(file.getParent());
        // The resource name is resolved relative to this package. If the class file is not found,
        // the stream is null and readAllBytes throws.
        try (InputStream in = OrderListener.class.getResourceAsStream("MsgListenerTest$OrderListener.class")) {
            Files.write(file, in.readAllBytes());
        }

        SystemConfig.addClassPath(webInf.resolve("classes").toString());
        SystemConfig.load(webInf.toString(), "cyan.xml", webRoot.toString());
        SystemConfig.getInstance().overClass();
        return (BeanContainer) SystemConfig.getInstance().getBeanProvider();
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the static method of this class, loaded with the whole class path in a new class loader,
     * so that it gets a SystemConfig of its own.
     */
    private static void isolated(String method, Path webRoot) throws Throwable {
        // Every class path entry goes to the new loader. Its parent is the platform loader, not
        // the application loader, so this class and SystemConfig are loaded afresh instead of
        // being shared with other tests.
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            // Code that loads classes through the context class loader must see the isolated
            // loader; the old loader is put back in finally.
            thread.setContextClassLoader(loader);
            Method m = Class.forName(MsgListenerTest.class.getName(), true, loader).getDeclaredMethod(method, Path.class);
            m.setAccessible(true);
            m.invoke(null, webRoot);
        } catch (InvocationTargetException ex) {
            // Unwraps the reflection wrapper so that an assertion failure is reported as itself.
            throw ex.getCause();
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
