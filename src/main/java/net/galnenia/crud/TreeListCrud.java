package net.galnenia.crud;

/**
 * A list crud whose records form a tree: the children of a record are the records whose parent
 * field, a property of the crud, holds that record's key.
 *
 * @param <R> the record type
 * @param <K> the key type
 */
public interface TreeListCrud<R, K> extends KeyBaseCrud<R, K> {
    /**
     * Name of the crud property that holds the parent key the list is loaded for.
     */
    String getParentField();
}
