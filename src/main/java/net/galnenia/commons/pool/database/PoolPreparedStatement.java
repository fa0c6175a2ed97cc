/*
 * Wraps a driver PreparedStatement for the pool. When the pool's SQL logging is on at
 * construction, it also keeps a readable copy of each execution with the parameters inlined. The
 * constructor splits the SQL into text and '?' tokens. Each setter binds its value on the
 * underlying statement and records it in args. Each execute method first calls
 * PoolStatement.refreshStatement, which may swap in a fresh statement from newStatement. It then
 * rebuilds the literal SQL from the tokens and args, logs the start, any error and the elapsed
 * time, and clears args. createStatement builds instances through a generated subclass whose
 * constructor is found once in the static initializer.
 */
package net.galnenia.commons.pool.database;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.IOUtils;

/**
 * 连接池prepareStatement包装类
 */
public abstract class PoolPreparedStatement extends PoolStatement implements PreparedStatement {
    /**
     * Constructor of the concrete subclass produced by ClassProxy. This class is abstract and
     * leaves most PreparedStatement methods to that subclass, so createStatement instantiates
     * through this constructor.
     */
    private static Constructor<? extends PoolPreparedStatement> preparedStatementConstructor;

    static {
        try {
            ClassProxy proxy = new ClassProxy();
            // DelegateProxy is handed the expression getPreparedStatement(). That accessor returns
            // the inherited Statement field cast to PreparedStatement, which reaches methods the
            // field's declared type lacks.
            proxy.setMethodProxys(new DelegateProxy("getPreparedStatement()"));
            Class<? extends PoolPreparedStatement> preparedStatementClass = proxy.generateClass(PoolPreparedStatement.class);
            // The generated subclass must expose a public constructor with exactly these parameter
            // types, matching the one declared below.
            preparedStatementConstructor = preparedStatementClass.getConstructor(PreparedStatement.class, String.class, PoolConnection.class);
            preparedStatementConstructor.setAccessible(true);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }

    }

    /**
     * The SQL exactly as given, with its '?' markers. newStatement re-prepares this text, and
     * createSql uses its length to size the log buffer.
     */
    protected String sql;
    //参数
    protected Object[] args;
    //sql分词
    protected String[] ss;

    public PoolPreparedStatement(PreparedStatement statement, String sql, PoolConnection connection) {
        super(statement, connection);
        this.sql = sql;
        // The token array and args exist only when logging is on at construction. Otherwise both
        // stay null, and every setter and execute method checks for that, so changing the pool
        // setting later does not affect an existing statement.
        if (connection.getPool().isLogSql()) {
            List<String> ss = new ArrayList<>();
            int n = sql.length();
            //是否在字符串内
            boolean inString = false;
            //上一个是否是引号
            boolean quotBefore = false;
            StringBuilder token = new StringBuilder();
            // Single-quoted literals are kept whole, so a '?' inside them is not a marker. For
            // select * from t where a=? and b='x?y' the loop yields [select * from t where a=, ?,
            // and b='x?y'].
            for (int i = 0; i < n; i++) {
                char c = sql.charAt(i);
                if (c == '\'') {
                    if (inString) {
                        // Inside a literal, a quote may either close it or start an escaped ''
                        // pair, so it is only remembered here and decided on the next character.
                        // In 'it''s' the pair toggles quotBefore on and off, so the literal
                        // continues.
                        quotBefore = !quotBefore;
                    } else {
                        inString = true;
                    }
                } else if (inString) {
                    if (!quotBefore) {
                        token.append(c);
                        // Literal characters skip the marker check below. Quotes themselves are
                        // never skipped: they fall through and are appended as text.
                        continue;
                    } else {
                        // The previous quote closed the literal, so this character is outside it
                        // and is processed normally below. For example, in 'a'? the '?' counts as
                        // a marker.
                        inString = false;
                        quotBefore = false;
                    }
                }
                //?为参数标记，其前面标记为字符串
                if (c == '?') {
                    // The text before a marker is added even when it is empty, as with two
                    // adjacent markers, so every '?' token is preceded by a text token.
                    ss.add(token.toString());  //前面的字符串
                    ss.add("?");
                    token = new StringBuilder();
                } else {
                    token.append(c);
                }
            }
            // A marker at the very end leaves an empty token, which is not added.
            if (token.length() > 0) {
                ss.add(token.toString());  //末尾的字符串
            }
            this.ss = ss.toArray(new String[ss.size()]);

            // args gets one slot per token, which is at least twice the marker count. This keeps
            // parameterIndex - 1 in range for every marker; createSql reads only the first slots,
            // one per marker in order.
            args = new Object[this.ss.length];
        }
    }

    /**
     * 清空参数
     */
    protected final void clearArgs() {
        if (args != null) {
            Arrays.fill(args, null);
        }
    }

    /**
     * 创建sql
     *
     * @return SQL语句
     */
    protected final String createSql() {
        // Builds a log-only version of the statement, replacing each '?' with the value the
        // setters recorded, in marker order. Strings are wrapped in single quotes, booleans become
        // 1 or 0, and null becomes the text null. For example, a=? and b=? with args 5 and "x"
        // becomes a=5 and b='x'. Callers run this only when ss is non-null.
        StringBuilder buffer = new StringBuilder(sql.length() + 16);
        int index = 0;
        for (String s : ss) {
            if ("?".equals(s)) {
                Object arg = args[index++];
                if (arg instanceof String) {
                    buffer.append('\'').append(arg).append('\'');
                } else if (arg instanceof Boolean) {
                    buffer.append(((Boolean) arg) ? "1" : "0");
                } else if (arg instanceof Date) {
                    buffer.append('\'').append(DateUtils.toString((java.util.Date) arg, "yyyy-MM-dd")).append('\'');    //Date还是精确到日最好
                } else if (arg instanceof Time) {
                    buffer.append('\'').append(DateUtils.toString((java.util.Date) arg, "HH:mm:ss")).append('\'');
                } else if (arg instanceof java.util.Date) {
                    buffer.append('\'').append(DateUtils.toString((java.util.Date) arg, "yyyy-MM-dd HH:mm:ss")).append('\'');
                } else {
                    buffer.append(arg);
                }
            } else {
                buffer.append(s);
            }
        }
        // Args are reset after each rendering, so the next execution logs only values set since
        // then. Any value still bound on the driver but not set again appears as null.
        clearArgs();
        return buffer.toString();
    }

    /**
     * 创建statement
     *
     * @return 创建一个新的statement并返回
     * @throws SQLException SQL异常
     */
    @Override
    PreparedStatement newStatement() throws SQLException {
        // Reached through refreshStatement when the previous result set is still open. It prepares
        // the same SQL with the replaced statement's result set type and concurrency.
        connection.setLastSql(sql);
        return connection.getConnection().prepareStatement(sql, statement.getResultSetType(), statement.getResultSetConcurrency());
    }

    /**
     * 获取包装前的statement
     *
     * @return 连接池内部的statement
     */
    protected final PreparedStatement getPreparedStatement() {
        // The field holds a PreparedStatement whenever it was set by the constructor or by
        // newStatement above.
        return (PreparedStatement) statement;
    }

    //----------------------statement方法，需要分辨返回结果缓存(PoolResultSet)-----------------------

    @Override
    public final ResultSet executeQuery() throws SQLException {
        try {
            // refreshStatement must run before rendering or executing. That way a result set still
            // open from an earlier call keeps its own statement, and this execution uses a new
            // one.
            refreshStatement();
            String sql = null;
            long startTime = 0;
            if (ss != null) {
                sql = createSql();
                // With logging on, lastSql records the rendered SQL with the values inlined rather
                // than the raw text.
                connection.setLastSql(sql);
                connection.getPool().debug(sql + " start execute");
                startTime = System.currentTimeMillis();
            }
            try {
                // The wrapped result set is kept in rs so the next execution's refreshStatement
                // can tell whether it is still open; PoolResultSet.close clears it.
                rs = PoolResultSet.create(getPreparedStatement().executeQuery(), this);
            } catch (SQLException ex) {
                if (ss != null) {
                    connection.getPool().debug(sql + ";error:" + ex.getMessage());
                }
                throw ex;
            }
            if (ss != null) {
                connection.getPool().debug(sql + ":consume " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return rs;
        } finally {
            // Runs on success and on failure, including when refreshStatement throws.
            connection.setLastSqlFinish();
        }
    }

    @Override
    public final int executeUpdate() throws SQLException {
        try {
            refreshStatement();
            String sql = null;
            long startTime = 0;
            if (ss != null) {
                sql = createSql();
                connection.setLastSql(sql);
                connection.getPool().debug(sql + " start execute");
                startTime = System.currentTimeMillis();
            }
            int result;
            try {
                // Same sequence as executeQuery, but no result set is stored. rs stays null after
                // refreshStatement, so the next execution reuses this statement.
                result = getPreparedStatement().executeUpdate();
            } catch (SQLException ex) {
                if (ss != null) {
                    connection.getPool().debug(sql + ";error:" + ex.getMessage());
                }
                throw ex;
            }
            if (ss != null) {
                connection.getPool().debug(sql + ":consume " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return result;
        } finally {
            connection.setLastSqlFinish();
        }
    }

    @Override
    public final boolean execute() throws SQLException {
        try {
            refreshStatement();
            String sql = null;
            long startTime = 0;
            if (ss != null) {
                sql = createSql();
                connection.setLastSql(sql);
                connection.getPool().debug(sql + " start execute");
                startTime = System.currentTimeMillis();
            }
            boolean result;
            try {
                result = getPreparedStatement().execute();
                // Only a true result means the first result is a ResultSet. For an update count,
                // rs stays null.
                if (result) {
                    rs = PoolResultSet.create(getPreparedStatement().getResultSet(), this);
                }
            } catch (SQLException ex) {
                if (ss != null) {
                    connection.getPool().debug(sql + ";error:" + ex.getMessage());
                }
                throw ex;
            }
            if (ss != null) {
                connection.getPool().debug(sql + ":consume " + (System.currentTimeMillis() - startTime) + " ms");
            }
            return result;
        } finally {
            connection.setLastSqlFinish();
        }
    }


    @Override
    public final void addBatch() throws SQLException {
        // Refreshing first puts the batch entry on a statement that has no open result set.
        refreshStatement();
        getPreparedStatement().addBatch();
    }

    //----------------------------parameter-------------------------

    @Override
    public final void setNull(int parameterIndex, int sqlType) throws SQLException {
        // Each setter binds on the current underlying statement first, so a driver error leaves
        // args unchanged. Only then is the value recorded for logging at parameterIndex - 1.
        getPreparedStatement().setNull(parameterIndex, sqlType);
        if (args != null) {
            args[parameterIndex - 1] = null;
        }
    }

    @Override
    public final void setBoolean(int parameterIndex, boolean x) throws SQLException {
        getPreparedStatement().setBoolean(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setByte(int parameterIndex, byte x) throws SQLException {
        getPreparedStatement().setByte(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setShort(int parameterIndex, short x) throws SQLException {
        getPreparedStatement().setShort(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setInt(int parameterIndex, int x) throws SQLException {
        getPreparedStatement().setInt(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setLong(int parameterIndex, long x) throws SQLException {
        getPreparedStatement().setLong(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setFloat(int parameterIndex, float x) throws SQLException {
        getPreparedStatement().setFloat(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setDouble(int parameterIndex, double x) throws SQLException {
        getPreparedStatement().setDouble(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        getPreparedStatement().setBigDecimal(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setString(int parameterIndex, String x) throws SQLException {
        getPreparedStatement().setString(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setBytes(int parameterIndex, byte[] x) throws SQLException {
        getPreparedStatement().setBytes(parameterIndex, x);
        if (args != null) {
            // Bytes are logged as text decoded with the platform default charset, so createSql
            // quotes them like a string.
            args[parameterIndex - 1] = x == null ? null : new String(x);
        }
    }

    @Override
    public final void setDate(int parameterIndex, Date x) throws SQLException {
        getPreparedStatement().setDate(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setTime(int parameterIndex, Time x) throws SQLException {
        getPreparedStatement().setTime(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        getPreparedStatement().setTimestamp(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void clearParameters() throws SQLException {
        // Log values are cleared before the driver call, so they are gone even if clearParameters
        // throws.
        clearArgs();
        getPreparedStatement().clearParameters();
    }

    @Override
    public final void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        getPreparedStatement().setObject(parameterIndex, x, targetSqlType);
        if (args != null) {
            // The value is stored as given, and createSql formats it by its runtime type. A String
            // here is therefore quoted whatever the targetSqlType.
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setObject(int parameterIndex, Object x) throws SQLException {
        getPreparedStatement().setObject(parameterIndex, x);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        getPreparedStatement().setDate(parameterIndex, x, cal);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        getPreparedStatement().setTime(parameterIndex, x, cal);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        getPreparedStatement().setTimestamp(parameterIndex, x, cal);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        getPreparedStatement().setNull(parameterIndex, sqlType, typeName);
        if (args != null) {
            args[parameterIndex - 1] = null;
        }
    }

    @Override
    public final void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        getPreparedStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        if (args != null) {
            args[parameterIndex - 1] = x;
        }
    }

    @Override
    public final void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        if (args != null) {
            try {
                // A Reader can be consumed only once. With logging on, it is drained into a char
                // array that feeds both a new CharArrayReader for the driver and the logged
                // string, while length is passed through unchanged. On IOException the parameter
                // is not bound, and the error goes to ExceptionUtils.wrapException.
                char[] value = IOUtils.readerToChar(reader);
                getPreparedStatement().setCharacterStream(parameterIndex, new CharArrayReader(value), length);
                args[parameterIndex - 1] = new String(value);
            } catch (IOException ex) {
                ExceptionUtils.wrapException(ex);
            }
        } else {
            // Without logging, the reader goes straight to the driver unread.
            getPreparedStatement().setCharacterStream(parameterIndex, reader, length);
        }
    }

    /**
     * Registers the raw statement with the connection before wrapping it. The argument must really
     * be a PreparedStatement, since reflection checks it against the constructor's parameter type.
     * Construction errors go to ExceptionUtils.wrapException, and null is returned if that call
     * returns.
     */
    public static PoolPreparedStatement createStatement(Statement statement, final String sql, PoolConnection connection) {
        try {
            connection.addStatement(statement);
            return preparedStatementConstructor.newInstance(statement, sql, connection);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }
}
