/*
 * Wraps a driver Statement for the pool. While the pool's SQL logging is on, it logs each SQL
 * execution with its elapsed time, and it updates the connection's last-SQL record around
 * execution. The wrapper holds the current result set. refreshStatement hands the underlying
 * statement to that result set if it is still open and switches to a new one, so a new execution
 * does not close a result set the caller is still reading. close here and PoolResultSet.close
 * report statements back to the connection. A generated subclass supplies the remaining Statement
 * methods, and createStatement is its factory.
 */
package net.galnenia.commons.pool.database;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

/**
 * 连接池Statement包装类
 */
public abstract class PoolStatement implements Statement {
    private static Constructor<? extends PoolStatement> statmentConstructor;

    static {
        try {
            ClassProxy proxy = new ClassProxy();
            proxy.setMethodProxys(new DelegateProxy("statement"));
            Class<? extends PoolStatement> statementClass = proxy.generateClass(PoolStatement.class);
            // The generated subclass must expose a public constructor taking a Statement and a
            // PoolConnection, matching the one declared below.
            statmentConstructor = statementClass.getConstructor(Statement.class, PoolConnection.class);
            statmentConstructor.setAccessible(true);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }


    protected Statement statement;
    protected PoolConnection connection;
    /**
     * The wrapped result set from the latest execution. It is null once closed or after
     * refreshStatement moves it aside, and getResultSet returns it.
     */
    protected PoolResultSet rs;

    public PoolStatement(Statement statement, PoolConnection connection) {
        this.statement = statement;
        this.connection = connection;
    }


    /**
     * 清除，在resultSet被关闭时调用
     * 作用:将PoolStatement与底层Statement尽量解绑
     *
     * @param statement 底层statement
     */
    public final void clearStatement(Statement statement) {
        try {
            // Close errors are swallowed so the connection's record of the statement is cleared
            // regardless.
            statement.close();
        } catch (Throwable ex) {
        } finally {
            connection.clearStatement(statement);
        }
    }

    @Override
    public final ResultSet getResultSet() throws SQLException {
        return rs;
    }

    @Override
    public final Connection getConnection() {
        return connection;
    }

    /**
     * 清除ResultSet
     */
    public final void clearResultSet() {
        rs = null;
    }


    /**
     * 刷新底层statement
     */
    protected void refreshStatement() throws SQLException {
        // Under JDBC, executing again on a statement closes its open result set. To keep an
        // unclosed rs usable, its statement is handed to it to close later, and this wrapper
        // continues on a newly created statement registered with the connection. If rs was already
        // closed, the same statement is reused.
        if (rs != null) {
            rs.setRealStatement(statement);        //设置真实的statement
            rs = null;
            // PoolPreparedStatement overrides newStatement to re-prepare its own SQL.
            statement = newStatement();
            connection.addStatement(statement);    //新增新的查询语句
        }
    }

    /**
     * 创建statement
     *
     * @return 创建一个新的statement并返回
     * @throws SQLException SQL异常
     */
    Statement newStatement() throws SQLException {
        // Keeps the result set type and concurrency of the statement being replaced.
        return connection.getConnection().createStatement(statement.getResultSetType(), statement.getResultSetConcurrency());
    }

    //----------------------statement方法，需要分辨返回结果缓存(PoolResultSet)-----------------------

    @Override
    public final ResultSet executeQuery(String sql) throws SQLException {
        // lastSql is set before refreshStatement here, and logging is decided on each call from
        // the pool's current setting.
        connection.setLastSql(sql);
        try {
            refreshStatement();
            boolean logSql = connection.getPool().isLogSql();
            long startTime = 0;
            if (logSql) {
                connection.getPool().debug(sql + " start execute");
                startTime = System.currentTimeMillis();
            }
            try {
                rs = PoolResultSet.create(statement.executeQuery(sql), this);
            } catch (SQLException ex) {
                if (logSql) {
                    connection.getPool().debug(sql + ";error:" + ex.getMessage());
                }
                throw ex;
            }
            if (logSql) {
                connection.getPool().debug(sql + ";consume " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return rs;
        } finally {
            connection.setLastSqlFinish();
        }
    }

    @Override
    public final int executeUpdate(String sql) throws SQLException {
        connection.setLastSql(sql);
        try {
            refreshStatement();
            boolean logSql = connection.getPool().isLogSql();
            long startTime = 0;
            if (logSql) {
                connection.getPool().debug(sql + " start execute");
                startTime = System.currentTimeMillis();
            }
            int result;
            try {
                result = statement.executeUpdate(sql);
            } catch (SQLException ex) {
                if (logSql) {
                    connection.getPool().debug(sql + ";error:" + ex.getMessage());
                }
                throw ex;
            }
            if (logSql) {
                connection.getPool().debug(sql + ":consume " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return result;
        } finally {
            connection.setLastSqlFinish();
        }
    }

    @Override
    public final boolean execute(String sql) throws SQLException {
        connection.setLastSql(sql);
        try {
            refreshStatement();
            boolean logSql = connection.getPool().isLogSql();
            long startTime = 0;
            if (logSql) {
                connection.getPool().debug(sql + " start execute");
                startTime = System.currentTimeMillis();
            }
            boolean result;
            try {
                result = statement.execute(sql);
                // Only a true result means a ResultSet is available to wrap; an update count
                // leaves rs null.
                if (result) {
                    rs = PoolResultSet.create(statement.getResultSet(), this);
                }
            } catch (SQLException ex) {
                if (logSql) {
                    connection.getPool().debug(sql + ";error:" + ex.getMessage());
                }
                throw ex;
            }
            if (logSql) {
                connection.getPool().debug(sql + ":consume " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return result;
        } finally {
            connection.setLastSqlFinish();
        }
    }

    @Override
    public final void addBatch(String sql) throws SQLException {
        // Records lastSql but does not call setLastSqlFinish; executeBatch does that in its
        // finally block.
        connection.setLastSql(sql);
        refreshStatement();
        statement.addBatch(sql);
    }

    @Override
    public final int[] executeBatch() throws SQLException {
        try {
            refreshStatement();
            return statement.executeBatch();
        } finally {
            connection.setLastSqlFinish();
        }
    }

    @Override
    public final void close() throws SQLException {
        try {
            // Closing rs goes through PoolResultSet.close, which only resets this wrapper's rs
            // because its realStatement is null. Statements handed to earlier result sets are
            // closed by those result sets instead.
            IOUtils.close(rs);
            statement.close();
        } finally {
            //不交给ResultSet清除
            connection.clearStatement(statement);
        }
    }

    @Override
    public final String toString() {
        return "pool:" + statement.toString();
    }


    /**
     * Registers the raw statement with the connection before wrapping it. On failure, the error
     * goes to ExceptionUtils.wrapException, and null is returned if that call returns.
     */
    public static PoolStatement createStatement(Statement statement, PoolConnection connection) {
        try {
            connection.addStatement(statement);
            return statmentConstructor.newInstance(statement, connection);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }
}
