package net.galnenia.commons.transaction;

/**
 * Gives the transaction managers of one kind of resource, by resource name.
 */
public interface TransactionFactory {

    /**
     * A manager for one named resource; the caller closes it.
     */
    TransactionManager getTransactionManager(String name) throws Exception;

    /**
     * The name of the resource that the object works on, or null when the factory needs none.
     */
    String getTransactionName(Object obj);
}
