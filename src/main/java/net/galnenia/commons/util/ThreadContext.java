package net.galnenia.commons.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values held per thread. Pooled threads call clear when a task ends.
 */
public final class ThreadContext {

    private static final ThreadLocal<Map<String, Object>> VALUES = new ThreadLocal<>();

    private ThreadContext() {
    }

    public static Object get(String name) {
        Map<String, Object> map = VALUES.get();
        return map == null ? null : map.get(name);
    }

    public static void set(String name, Object value) {
        Map<String, Object> map = VALUES.get();
        if (map == null) {
            // The map is created on the first set, so a thread that only reads or removes never
            // allocates one.
            VALUES.set(map = new HashMap<>());
        }
        map.put(name, value);
    }

    public static void remove(String name) {
        Map<String, Object> map = VALUES.get();
        if (map != null) {
            map.remove(name);
        }
    }

    /**
     * Drops all values of the current thread.
     */
    public static void clear() {
        // This drops the whole map, so the next set on this thread starts with a new, empty one.
        VALUES.remove();
    }
}
