/*
 * Wraps an SQLException together with the SQL that failed. The message joins the given text (or
 * the driver message), the SQL and the vendor error code. getErrorCode reads the code back from
 * the cause, which both constructors set to the SQLException.
 */
package net.galnenia.thunwind;

import java.sql.SQLException;

/**
 * 持久化SQL异常
 */
public class PersistenceSQLException extends PersistenceException {
    private String sql;

    public PersistenceSQLException(String sql, SQLException ex) {
        super("execute sql failed:" + ex.getMessage() + ",sql:" + sql + ",errorCode:" + ex.getErrorCode(), ex);
        this.sql = sql;
    }

    public PersistenceSQLException(String message, String sql, SQLException ex) {
        super(message + ",sql:" + sql + ",errorCode:" + ex.getErrorCode(), ex);
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    /**
     * 获取sql错误代码
     *
     * @return 错误代码
     */
    public int getErrorCode() {
        return ((SQLException) getCause()).getErrorCode();
    }

    private static final long serialVersionUID = -6588445497176289911L;

}
