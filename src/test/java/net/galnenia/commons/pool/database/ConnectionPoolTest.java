/*
 * Checks the JNDI-backed connection pool against a live PostgreSQL server. A one-time setup binds
 * a PostgreSQL DataSource into Jetty's JNDI and calls Jobs.start. Each test then builds its own
 * named pool from Properties through startPool and borrows connections either by pool name through
 * DefaultConnection or from the pool directly. The tests cover binding connections to a thread,
 * cleanup when a connection is returned, taking back an overdue borrow, repeating statements on a
 * second pool, and refusing a pool with no JNDI name. Every pool shares CONTAINER, whose collected
 * log lines the last test inspects.
 */
package net.galnenia.commons.pool.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;

import net.galnenia.commons.util.Jobs;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Pools over a PostgreSQL DataSource bound in Jetty's JNDI (PG* environment variables, by default
 * the database galnenia of user galnenia on 127.0.0.1:5432).
 */
class ConnectionPoolTest {

    /**
     * Initial-context factory used for the binding in bindDataSource and passed to each pool under
     * its ".env." property prefix, so both sides name the same naming tree.
     */
    static final String JETTY_JNDI = "org.eclipse.jetty.jndi.InitialContextFactory";

    /**
     * Container every pool reports to; it keeps each logged line and answers an overtime of 10000,
     * which a pool built without an overtime property reports back.
     */
    static class Container implements ConnectionContainer {
        /**
         * Synchronized so that appends from any thread cannot interleave with the stream read in
         * poolWithoutJndiNameIsNotCreated.
         */
        final List<String> logs = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void log(String s) {
            logs.add(s);
        }

        @Override
        public int getOvertime() {
            return 10000;
        }
    }

    static final Container CONTAINER = new Container();

    /**
     * Falls back to the given default when the variable is unset or empty; with PGPORT unset,
     * env("PGPORT", "5432") gives "5432".
     */
    static String env(String name, String value) {
        String s = System.getenv(name);
        return s == null || s.isEmpty() ? value : s;
    }

    @BeforeAll
    static void bindDataSource() throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setServerNames(new String[] { env("PGHOST", "127.0.0.1") });
        dataSource.setPortNumbers(new int[] { Integer.parseInt(env("PGPORT", "5432")) });
        dataSource.setDatabaseName(env("PGDATABASE", "galnenia"));
        Hashtable<String, String> environment = new Hashtable<>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, JETTY_JNDI);
        InitialContext context = new InitialContext(environment);
        try {
            // createSubcontext throws NameAlreadyBoundException when jdbc already exists in this
            // JVM, so that case is ignored rather than failing the setup.
            context.createSubcontext("jdbc");
        } catch (NameAlreadyBoundException ex) {
        }
        // rebind replaces any earlier binding under this name, where bind would throw.
        context.rebind("jdbc/galnenia", dataSource);
        context.close();
        Jobs.start();
    }

    /**
     * Keys are "<name>.<key>". A null overtime leaves the key out, so the container value applies.
     * "1" yields 1000 ms, so the property is in seconds. The tests pass with spaces around the
     * JNDI name, so they rely on those spaces being ignored.
     */
    static ConnectionPool startPool(String name, String overtime) throws Exception {
        Properties properties = new Properties();
        if (overtime != null) {
            properties.setProperty(name + ".overtime", overtime);
        }
        properties.setProperty(name + ".jndiname", " jdbc/galnenia ");
        properties.setProperty(name + ".user", env("PGUSER", "galnenia"));
        properties.setProperty(name + ".password", env("PGPASSWORD", "galnenia"));
        properties.setProperty(name + ".databasetype", "postgresql");
        properties.setProperty(name + ".env." + Context.INITIAL_CONTEXT_FACTORY, JETTY_JNDI);
        // createPool returns null when jndiname is missing, so init would fail on such a result;
        // callers here always set it.
        ConnectionPool pool = new JndiDataSourceConnectionPoolFactory().createPool(properties, name, CONTAINER);
        pool.init();
        return pool;
    }

    /**
     * Returns column 1 of the first row; the result of rs.next() is not checked, so an empty
     * result fails inside getInt.
     */
    static int queryInt(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void connectionsAreBoundToTheThreadAndCleanedOnReturn() throws Exception {
        ConnectionPool pool = startPool("pg", null);
        assertEquals(10000, pool.getOvertime());

        Connection outer = DefaultConnection.getConnection("pg");
        // The backend pid identifies the server session, so the same pid below shows the same
        // physical connection was handed out again.
        int pid = queryInt(outer, "select pg_backend_pid()");
        try (Statement statement = outer.createStatement()) {
            statement.execute("drop table if exists svc_pool_test");
            statement.execute("create table svc_pool_test(id int, name varchar(20))");
        }
        PreparedStatement insert = outer.prepareStatement("insert into svc_pool_test values(?, ?)");
        insert.setInt(1, 1);
        insert.setString(2, "one");
        assertEquals(1, insert.executeUpdate());
        insert.close();

        // the same thread gets the same connection until the first one is closed
        Connection inner = pool.get();
        assertEquals(pid, queryInt(inner, "select pg_backend_pid()"));
        // Closing the inner handle does not end the outer borrow, which can still query on the
        // next line.
        inner.close();
        assertEquals(1, queryInt(outer, "select count(*) from svc_pool_test"));

        // returning the connection closes statements left open and ends the transaction
        outer.setAutoCommit(false);
        Statement open = outer.createStatement();
        open.executeUpdate("insert into svc_pool_test values(2, 'two')");
        // The count of 2 read later shows that the uncommitted insert was committed on return, not
        // rolled back.
        outer.close();
        assertTrue(open.isClosed());
        // No borrow remains recorded once the outermost handle is closed.
        assertTrue(pool.getUses().isEmpty());

        Connection again = DefaultConnection.getConnection("pg");
        assertEquals(pid, queryInt(again, "select pg_backend_pid()"));
        // Autocommit is true again even though it was switched off before the return.
        assertTrue(again.getAutoCommit());
        assertEquals(2, queryInt(again, "select count(*) from svc_pool_test"));
        again.close();
    }

    /**
     * With an overtime of 1 s, the test polls every 50 ms for up to 5 s until the physical
     * connection behind the borrow is closed.
     */
    @Test
    void overdueConnectionIsTakenBackAndClosed() throws Exception {
        // overtime in seconds
        ConnectionPool pool = startPool("pg-slow", "1");
        assertEquals(1000, pool.getOvertime());
        Connection connection = pool.get();
        assertEquals(1, queryInt(connection, "select 1"));
        // The single recorded use holds the PoolConnection wrapper, and getConnection reaches the
        // physical connection that the pool closes when it takes it back.
        Connection physical = ((PoolConnection) pool.getUses().get(0).getObj()).getConnection();
        long end = System.currentTimeMillis() + 5000;
        while (!physical.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(pool.getUses().isEmpty());
        // The handle still held by the test now fails to query, yet closing it afterwards throws
        // nothing.
        assertThrows(SQLException.class, () -> queryInt(connection, "select 1"));
        connection.close();

        // After the take-back, a new borrow works normally.
        Connection fresh = pool.get();
        assertEquals(1, queryInt(fresh, "select 1"));
        fresh.close();
    }

    /**
     * Both pools reach the same database, and the Complex wrappers repeat each update on pg-copy,
     * so ids 1 and 2 should each end up in two rows, four rows in all.
     */
    @Test
    void complexStatementsRepeatOnTheSecondPool() throws Exception {
        startPool("pg-main", null);
        startPool("pg-copy", null);
        Connection connection = DefaultConnection.getConnection("pg-main");
        try (Statement statement = connection.createStatement()) {
            statement.execute("drop table if exists svc_pool_copy");
            statement.execute("create table svc_pool_copy(id int)");
        }

        Statement statement = new ComplexStatement(connection.createStatement(), "pg-copy", connection);
        assertEquals(1, statement.executeUpdate("insert into svc_pool_copy values(1)"));
        statement.close();
        String sql = "insert into svc_pool_copy values(?)";
        PreparedStatement prepared = new ComplexPreparedStatement(connection.prepareStatement(sql), "pg-copy", connection, sql);
        prepared.setInt(1, 2);
        assertEquals(1, prepared.executeUpdate());
        prepared.close();

        long end = System.currentTimeMillis() + 5000;
        // The copy may land later, so the test polls until four rows exist or 5 s pass.
        while (queryInt(connection, "select count(*) from svc_pool_copy") < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, queryInt(connection, "select count(*) from svc_pool_copy where id = 1"));
        assertEquals(2, queryInt(connection, "select count(*) from svc_pool_copy where id = 2"));
        connection.close();
    }

    @Test
    void executeGivesTheQueryResultSet() throws Exception {
        startPool("pg-execute", null);
        Connection connection = DefaultConnection.getConnection("pg-execute");
        try (Statement statement = connection.createStatement()) {
            // execute returns true for a query, and its rows are then read through getResultSet.
            assertTrue(statement.execute("select 42"));
            ResultSet rs = statement.getResultSet();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
        connection.close();
    }

    @Test
    void poolWithoutJndiNameIsNotCreated() throws Exception {
        // With no jndiname the factory returns null and logs a line naming the pool; nothing is
        // registered under "none", so a lookup by that name throws SQLException.
        assertNull(new JndiDataSourceConnectionPoolFactory().createPool(new Properties(), "none", CONTAINER));
        assertTrue(CONTAINER.logs.stream().anyMatch(s -> s.contains("none")));
        assertThrows(SQLException.class, () -> DefaultConnection.getConnection("none"));
    }
}
