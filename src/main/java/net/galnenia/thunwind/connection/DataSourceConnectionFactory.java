/*
 * Hands out connection providers that each take at most one connection from the DataSource, on the
 * first getConnection, and give it back by closing it on close. Both factory methods build a fresh
 * provider, so no two providers share a connection.
 */
package net.galnenia.thunwind.connection;

import java.sql.Connection;

import javax.sql.DataSource;

import net.galnenia.thunwind.ConnectionFactory;
import net.galnenia.thunwind.ConnectionProvider;

/**
 * Takes the connections from a DataSource. Each provider takes one connection on first use and
 * returns it to the data source (closes it) when the provider is closed.
 */
public class DataSourceConnectionFactory implements ConnectionFactory {

    private static class DataSourceConnectionProvider implements ConnectionProvider {
        private final DataSource dataSource;
        private Connection connection;

        private DataSourceConnectionProvider(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        /**
         * Synchronized so concurrent first calls take one connection, not two.
         */
        @Override
        public synchronized Connection getConnection() throws Exception {
            if (connection == null) {
                connection = dataSource.getConnection();
            }
            return connection;
        }

        @Override
        public synchronized void close() throws Exception {
            // The field is cleared before close, so a close that throws still leaves the provider
            // empty, and a later getConnection takes a new connection.
            Connection connection = this.connection;
            this.connection = null;
            if (connection != null) {
                connection.close();
            }
        }
    }

    private final DataSource dataSource;

    public DataSourceConnectionFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public ConnectionProvider getConnectionProvider() {
        return new DataSourceConnectionProvider(dataSource);
    }

    @Override
    public ConnectionProvider newConnectionProvider() {
        return new DataSourceConnectionProvider(dataSource);
    }
}
