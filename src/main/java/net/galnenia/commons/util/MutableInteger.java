package net.galnenia.commons.util;

/**
 * A mutable int counter with the method names of AtomicInteger. It is not thread safe; callers that
 * share one across threads synchronize on it.
 */
public class MutableInteger {

    /**
     * Starts at 0 and there is no setter. Past Integer.MAX_VALUE it wraps around as an int does.
     */
    private int value;

    public int get() {
        return value;
    }

    public int getAndIncrement() {
        return value++;
    }

    public int getAndAdd(int delta) {
        int old = value;
        value += delta;
        return old;
    }

    public int incrementAndGet() {
        return ++value;
    }

    public int decrementAndGet() {
        return --value;
    }
}
