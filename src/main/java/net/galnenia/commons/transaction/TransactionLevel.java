package net.galnenia.commons.transaction;

import java.sql.Connection;

/**
 * The isolation level of a transaction; defaultLvel keeps the connection's own level.
 */
public enum TransactionLevel {
    /**
     * -1 is no JDBC isolation constant; it only marks that the level is left as it is.
     */
    defaultLvel(-1),
    read_uncommitted(Connection.TRANSACTION_READ_UNCOMMITTED),
    read_committed(Connection.TRANSACTION_READ_COMMITTED),
    repeatable_read(Connection.TRANSACTION_REPEATABLE_READ),
    serializable(Connection.TRANSACTION_SERIALIZABLE);

    private final int level;

    TransactionLevel(int level) {
        this.level = level;
    }

    /**
     * The JDBC isolation constant of the level.
     */
    public int getLevel() {
        // Gives -1 for defaultLvel, which must not be passed to
        // Connection.setTransactionIsolation.
        return level;
    }
}
