/*
 * A single callback, finallyHandle, taking no arguments and returning nothing.
 */
package net.galnenia.crud;

public interface CrudFinally {
    public void finallyHandle();
}
