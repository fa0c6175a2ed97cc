package net.galnenia.commons.transaction;

/**
 * A running transaction. It ends with commit or rollback, and close must follow in every case.
 */
public interface Transaction {

    /**
     * Called before commit, for resources that take part in a commit of several transactions.
     */
    void prepare() throws Exception;

    /**
     * Ends the transaction; close is still due afterwards.
     */
    void commit() throws Exception;

    void rollback() throws Exception;

    void close() throws Exception;

    TransactionMode getMode();
}
