/*
 * Adds editing to display and removal: a new flag, a check, save, insert and update.
 */
package net.galnenia.crud;

public interface EditableCrud<E, K> extends DisplayCrud<E, K>, DeletableCrud<E, K> {
    boolean isNew$();

    void setNew$(boolean new$);

    String check() throws Exception;

    K save() throws Exception;

    void insert(E entity) throws Exception;

    void update(E entity) throws Exception;
}
