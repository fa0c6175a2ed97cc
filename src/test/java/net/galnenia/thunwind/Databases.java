package net.galnenia.thunwind;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.mariadb.jdbc.MariaDbDataSource;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The two databases the thunwind tests run on: PostgreSQL (PG* environment variables, by default
 * the database galnenia of user galnenia on 127.0.0.1:5432) and MariaDB for the mysql dialect
 * (MYSQL_* environment variables, by default the same names on 127.0.0.1:3306).
 */
public final class Databases {

    /** The dialect names the tests are run with, each with its data source. */
    public static final String[] DIALECTS = { "postgresql", "mysql" };

    private Databases() {
    }

    /**
     * An unset or empty variable falls back to the default, so an exported but blank PGHOST still
     * means 127.0.0.1.
     */
    private static String env(String name, String value) {
        String s = System.getenv(name);
        return s == null || s.isEmpty() ? value : s;
    }

    /**
     * Only the exact name "mysql" selects MariaDB; any other dialect, null included, gets the
     * PostgreSQL data source.
     */
    public static DataSource dataSource(String dialect) throws SQLException {
        if ("mysql".equals(dialect)) {
            MariaDbDataSource dataSource = new MariaDbDataSource();
            dataSource.setUrl("jdbc:mariadb://" + env("MYSQL_HOST", "127.0.0.1") + ":" + env("MYSQL_PORT", "3306") + "/"
                    + env("MYSQL_DATABASE", "galnenia"));
            dataSource.setUser(user(dialect));
            dataSource.setPassword(password(dialect));
            return dataSource;
        }
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setServerNames(new String[] { env("PGHOST", "127.0.0.1") });
        // PGPORT must be a plain integer, or parseInt throws NumberFormatException before any
        // connection is tried.
        dataSource.setPortNumbers(new int[] { Integer.parseInt(env("PGPORT", "5432")) });
        dataSource.setDatabaseName(env("PGDATABASE", "galnenia"));
        dataSource.setUser(user(dialect));
        dataSource.setPassword(password(dialect));
        return dataSource;
    }

    /**
     * User and password follow the same rule as dataSource: only "mysql" reads the MYSQL_
     * variables.
     */
    public static String user(String dialect) {
        return "mysql".equals(dialect) ? env("MYSQL_USER", "galnenia") : env("PGUSER", "galnenia");
    }

    public static String password(String dialect) {
        return "mysql".equals(dialect) ? env("MYSQL_PASSWORD", "galnenia") : env("PGPASSWORD", "galnenia");
    }

    /** The JDBC URL of the data source, for configuration files. */
    public static String url(String dialect) {
        // Built from the same variables and defaults as the MariaDB URL in dataSource, so both
        // point at one database.
        if ("mysql".equals(dialect)) {
            return "jdbc:mariadb://" + env("MYSQL_HOST", "127.0.0.1") + ":" + env("MYSQL_PORT", "3306") + "/" + env("MYSQL_DATABASE", "galnenia");
        }
        return "jdbc:postgresql://" + env("PGHOST", "127.0.0.1") + ":" + env("PGPORT", "5432") + "/" + env("PGDATABASE", "galnenia");
    }

    /**
     * A manager of the name on the dialect's database, registered with a factory of its own that
     * becomes the global one; the named tables are dropped first.
     */
    public static PersistenceManager manager(String name, String dialect, String... dropTables) throws Exception {
        DataSource dataSource = dataSource(dialect);
        // Tables are dropped before the manager is made, so each test starts without rows left by
        // an earlier run.
        drop(dataSource, dropTables);
        PersistenceManager manager = new PersistenceManager(name);
        manager.setDataSource(dataSource);
        manager.setDialect(dialect);
        manager.setIdGenerator(BaseIdGenerator.INSTANCE);
        BasePersistenceManagerFactory factory = new BasePersistenceManagerFactory();
        factory.addManager(manager);
        // The factory is set globally, so each call replaces the one set by the call before.
        PersistenceManager.setFactory(factory);
        return manager;
    }

    public static void drop(DataSource dataSource, String... tables) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String table : tables) {
                // The names are put into the SQL as given and dropped in order; "if exists" lets a
                // table that is not there pass.
                statement.execute("drop table if exists " + table);
            }
        }
    }
}
