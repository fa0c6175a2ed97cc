package net.galnenia.commons.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Thread helpers.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Reads the value a thread local holds in another thread, without creating an initial value.
     * For a thread other than the current one this reads the thread's private map by reflection,
     * which on Java 9+ needs "--add-opens java.base/java.lang=ALL-UNNAMED".
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(ThreadLocal<T> local, Thread thread) {
        if (thread == Thread.currentThread()) {
            return local.get();
        }
        try {
            Field mapField = Thread.class.getDeclaredField(
                    local instanceof InheritableThreadLocal ? "inheritableThreadLocals" : "threadLocals");
            mapField.setAccessible(true);
            Object map = mapField.get(thread);
            // The thread never stored any value of this kind; null is returned and no initial
            // value is created.
            if (map == null) {
                return null;
            }
            Method getEntry = map.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
            getEntry.setAccessible(true);
            Object entry = getEntry.invoke(map, local);
            if (entry == null) {
                return null;
            }
            Field valueField = entry.getClass().getDeclaredField("value");
            valueField.setAccessible(true);
            return (T) valueField.get(entry);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // A missing field or method, or access refused without the add-opens flag, is rethrown
            // as IllegalStateException.
            throw new IllegalStateException("cannot read thread local of thread " + thread.getName(), ex);
        }
    }
}
