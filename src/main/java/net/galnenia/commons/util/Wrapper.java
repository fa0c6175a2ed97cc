package net.galnenia.commons.util;

/**
 * A mutable holder for one value, for example to pass a result out of a lambda.
 */
public class Wrapper<T> {

    /**
     * Not final, so a lambda can set it through a Wrapper reference that is effectively final.
     */
    private T value;

    public Wrapper(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
