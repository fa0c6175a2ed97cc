/*
 * A JDBC transaction bound to a RealSession. The constructor turns autocommit off and may change
 * the isolation level. Commit and rollback end the JDBC transaction, restore autocommit and the
 * saved isolation, then hand each registered callback to Jobs.run. Modes not_supported and none
 * skip all JDBC work. close always detaches from the session. For not_supported and required_new
 * it also closes the connection provider and clears the connection, after which commit and
 * rollback throw "transaction is closed".
 */
package net.galnenia.thunwind;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionLevel;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.SystemConfig;

public class PersistenceTransaction implements Transaction {

    private RealSession session;
    private PersistenceConnection connection;
    private ConnectionProvider connectionProvider;
    private TransactionMode mode;
    private TransactionLevel level;
    /**
     * The isolation level the connection had before this transaction, or -1 if it was not changed.
     * A value of -1 stops commit and rollback from resetting it.
     */
    private int level0 = -1;
    /**
     * Created on first registration. The callbacks then run in the order they were added.
     */
    private List<Runnable> afterCommits = null;
    private List<Runnable> afterRollbacks = null;

    PersistenceTransaction(RealSession session, PersistenceConnection connection, ConnectionProvider connectionProvider, TransactionMode mode, TransactionLevel level) throws PersistenceException {
        this.session = session;
        this.connection = connection;
        this.connectionProvider = connectionProvider;
        this.mode = mode;
        this.level = level;
        try {
            if (mode != TransactionMode.not_supported && mode != TransactionMode.none) {
                Connection realConnection = connection.getConnection();
                realConnection.setAutoCommit(false);
                // Isolation changes only for a non-default level the driver metadata says it
                // supports. For example, an unsupported level leaves level0 at -1 and the
                // connection's isolation untouched.
                if (level != TransactionLevel.defaultLvel && realConnection.getMetaData().supportsTransactionIsolationLevel(level.getLevel())) {
                    level0 = realConnection.getTransactionIsolation();
                    realConnection.setTransactionIsolation(level.getLevel());
                }
            }
        } catch (Exception ex) {
            throw new PersistenceException("start transaction failed", ex);
        }
    }


    @Override
    public void commit() throws PersistenceException {
        // The connection is cleared only by close in not_supported or required_new mode. In other
        // modes commit after close still reaches the connection.
        if (connection == null) throw new PersistenceException("transaction is closed");

        if (mode != TransactionMode.not_supported && mode != TransactionMode.none) {
            try {
                Connection connection = this.connection.getConnection();
                // If autocommit is already on, as after an earlier commit, the JDBC commit is
                // skipped, but the afterCommits callbacks still run on every call.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                    connection.setAutoCommit(true);
                    if (level != TransactionLevel.defaultLvel && level0 != -1) connection.setTransactionIsolation(level0);
                }
                if (afterCommits != null) for (Runnable afterCommit : afterCommits) Jobs.run(afterCommit);
            } catch (Exception ex) {
                throw new PersistenceException("commit transaction failed", ex);
            }
        }
    }

    @Override
    public void rollback() throws PersistenceException {
        if (connection == null) throw new PersistenceException("transaction is closed");

        if (mode != TransactionMode.not_supported && mode != TransactionMode.none) {
            try {
                Connection connection = this.connection.getConnection();
                // Mirrors commit: roll back, restore autocommit and isolation, then run the
                // afterRollbacks callbacks whether or not a rollback happened.
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                    connection.setAutoCommit(true);
                    if (level != TransactionLevel.defaultLvel && level0 != -1) connection.setTransactionIsolation(level0);
                }
                if (afterRollbacks != null) for (Runnable afterRollback : afterRollbacks) Jobs.run(afterRollback);
            } catch (Exception ex) {
                throw new PersistenceException("commit transaction failed", ex);
            }
        }
    }

    @Override
    public void prepare() {

    }

    @Override
    public void close() throws PersistenceException {
        // The transaction is removed from the session before the provider is closed, in every
        // mode.
        session.closeTransaction(this);
        if (mode == TransactionMode.not_supported || mode == TransactionMode.required_new)
            try {
                connectionProvider.close();
            } catch (Exception ex) {
                // A failure while closing the provider is logged and passed to
                // PersistenceManager.handleException, not thrown. The finally block clears both
                // references either way.
                SystemConfig.error(ex);
                PersistenceManager.handleException(ex);
            } finally {
                connection = null;
                connectionProvider = null;
            }
    }

    @Override
    public TransactionMode getMode() {
        return mode;
    }

    public TransactionLevel getLevel() {
        return level;
    }

    public Session getSession() {
        return session;
    }

    PersistenceConnection getConnection() {
        return connection;
    }

    ConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }


    public void addAfterCommit(Runnable runnable) {
        if (afterCommits == null) afterCommits = new ArrayList<>();
        afterCommits.add(runnable);
    }

    public void addAfterRollback(Runnable runnable) {
        if (afterRollbacks == null) afterRollbacks = new ArrayList<>();
        afterRollbacks.add(runnable);
    }
}
