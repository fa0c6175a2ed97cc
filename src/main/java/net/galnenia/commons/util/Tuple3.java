/*
 * Holds three values of independent types, fixed by the constructor and read back through one
 * getter each; any of them may be null.
 */
package net.galnenia.commons.util;

/**
 * An immutable group of three values.
 */
public class Tuple3<E1, E2, E3> {

    private final E1 e1;
    private final E2 e2;
    private final E3 e3;

    public Tuple3(E1 e1, E2 e2, E3 e3) {
        this.e1 = e1;
        this.e2 = e2;
        this.e3 = e3;
    }

    public E1 getE1() {
        return e1;
    }

    public E2 getE2() {
        return e2;
    }

    public E3 getE3() {
        return e3;
    }
}
