/*
 * Produces a CrudDao from a config object and later releases it.
 */
package net.galnenia.crud;

public interface CrudDaoFactory<D extends CrudDao> {
    public D getDao(Object config) throws Exception;

    public void release(D dao) throws Exception;
}
