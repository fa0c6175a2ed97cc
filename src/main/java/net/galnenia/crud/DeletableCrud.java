/*
 * Declares removal of entities by one key or by an array of keys.
 */
package net.galnenia.crud;

public interface DeletableCrud<E, K> extends KeyBaseCrud<E, K> {


    boolean remove(K key) throws Exception;

    int removeAll(K[] keys) throws Exception;
}
