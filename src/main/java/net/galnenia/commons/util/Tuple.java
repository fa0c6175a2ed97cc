/*
 * Stores two values of independent types when constructed and returns each unchanged through its
 * own getter.
 */
package net.galnenia.commons.util;

/**
 * An immutable pair of two values.
 */
public class Tuple<E1, E2> {

    private final E1 e1;
    private final E2 e2;

    /**
     * Either argument may be null, since the constructor stores both without checks.
     */
    public Tuple(E1 e1, E2 e2) {
        this.e1 = e1;
        this.e2 = e2;
    }

    public E1 getE1() {
        return e1;
    }

    public E2 getE2() {
        return e2;
    }
}
