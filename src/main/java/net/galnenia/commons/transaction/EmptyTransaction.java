package net.galnenia.commons.transaction;

/**
 * The transaction given when nothing has to be started, for example when the running transaction
 * is joined: all its operations do nothing.
 */
public class EmptyTransaction implements Transaction {

    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final EmptyTransaction INSTANCE = new EmptyTransaction();

    private EmptyTransaction() {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void close() {
    }

    @Override
    public TransactionMode getMode() {
        // Reports none, since nothing is running behind this transaction.
        return TransactionMode.none;
    }
}
