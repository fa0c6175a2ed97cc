package net.galnenia.commons.transaction;

/**
 * Starts transactions on one resource (such as a database session) for the time of one call;
 * close releases the resource.
 */
public interface TransactionManager<D extends TransactionDefine> {

    /**
     * Starts a transaction for the given definition.
     */
    Transaction startTransaction(D define) throws Exception;

    /**
     * Releases the resource that this manager started its transactions on.
     */
    void close() throws Exception;
}
