/*
 * Declares a current entity, selected keys, and fetching, showing or loading an entity by key.
 */
package net.galnenia.crud;

public interface DisplayCrud<E, K> extends KeyBaseCrud<E, K> {
    E getEntity();

    void setEntity(E entity);

    K[] getKeys();

    void setKeys(K[] keys);

    E getEntity(K key) throws Exception;

    String show(K key, String text) throws Exception;

    Object load(K key) throws Exception;
}
