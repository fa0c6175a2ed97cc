package net.galnenia.nest.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.SystemConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Proxies of RemoteBeanFactory call, through RemoteBeanServlet in Jetty, the beans of the system's
 * container, which has a Counter named "hits" and an unnamed one.
 */
class RemoteBeanFactoryTest {

    public interface Counter {
        int add(String key, int delta);

        /** Adds one to the count of the key's text. */
        int add(Object key);
    }

    /** A key of the application's own class, which the servlet is not told to read. */
    public static class Key implements Serializable {
        private static final long serialVersionUID = 1L;
    }

    public static class MemoryCounter implements Counter {
        private final Map<String, Integer> counts = new HashMap<>();

        @Override
        public synchronized int add(String key, int delta) {
            if (delta < 0) {
                throw new IllegalArgumentException("negative delta " + delta);
            }
            return counts.merge(key, delta, Integer::sum);
        }

        @Override
        public int add(Object key) {
            return add(String.valueOf(key), 1);
        }
    }

    private static final String T = RemoteBeanFactoryTest.class.getName() + "$";
    private static final String NEST_XML = "<nest>"
            + "<bean class=\"" + T + "Counter\" name=\"hits\" factory=\"constructor\" imp=\"" + T + "MemoryCounter\" scope=\"singleton\"/>"
            + "<bean class=\"" + T + "Counter\" factory=\"constructor\" imp=\"" + T + "MemoryCounter\" scope=\"singleton\"/>"
            + "</nest>";

    @TempDir
    Path webRoot;

    @Test
    void callsGoThroughTheServletToTheBean() throws Throwable {
        RemoteBeanServer.isolated(RemoteBeanFactoryTest.class, "callsGoThroughTheServletToTheBean0", webRoot);
    }

    static void callsGoThroughTheServletToTheBean0(Path webRoot) throws Exception {
        try (RemoteBeanServer server = new RemoteBeanServer(webRoot, NEST_XML, T + "Counter")) {
            Counter counter = (Counter) server.proxy(Counter.class, "hits");
            assertEquals(5, counter.add("page", 5));
            assertEquals(7, counter.add("page", 2));
            // the named bean of the server got the calls, the unnamed one did not
            assertEquals(7, SystemConfig.getInstance().<Counter>get(Counter.class, "hits").add("page", 0));
            assertEquals(0, SystemConfig.getInstance().<Counter>get(Counter.class).add("page", 0));
            // methods of Object stay local
            assertEquals(counter.hashCode(), counter.hashCode());
        }
    }

    @Test
    void aRemoteExceptionIsThrownByTheProxy() throws Throwable {
        RemoteBeanServer.isolated(RemoteBeanFactoryTest.class, "aRemoteExceptionIsThrownByTheProxy0", webRoot);
    }

    static void aRemoteExceptionIsThrownByTheProxy0(Path webRoot) throws Exception {
        try (RemoteBeanServer server = new RemoteBeanServer(webRoot, NEST_XML, T + "Counter")) {
            // no name: the servlet takes the bean by its type alone
            Counter counter = (Counter) server.proxy(Counter.class, null);
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> counter.add("page", -1));
            assertEquals("negative delta -1", ex.getMessage());
            assertTrue(assertThrows(RuntimeException.class, () -> counter.add(new Key())).getCause() instanceof InvalidClassException);
            // the container has a BeanProvider too, but the servlet does not serve its class
            BeanProvider provider = (BeanProvider) server.proxy(BeanProvider.class, null);
            assertThrows(SecurityException.class, () -> provider.getBeanNames(Runnable.class));
        }
    }
}
