/*
 * Wraps a driver ResultSet so that closing it also releases pool bookkeeping on the owning
 * PoolStatement. The static initializer generates concrete subclasses once. One is plain; the
 * other, generated only when the Oracle JDBC result set interface loads, also implements that
 * interface and casts rs for its methods. create picks between them by the driver class name.
 * close either closes a statement handed over by refreshStatement or clears the owner's current
 * result set.
 */
package net.galnenia.commons.pool.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.galnenia.commons.aop.proxy.ClassGenerateContext;
import net.galnenia.commons.aop.proxy.ClassProxy;
import net.galnenia.commons.aop.proxy.DelegateProxy;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * 连接池ResultSet包装类
 */
public abstract class PoolResultSet implements ResultSet {
    private static Constructor<? extends PoolResultSet> constructor;
    private static Constructor<? extends PoolResultSet> oracleConstructor;
    private static Class<? extends PoolResultSet> oracleClass;
    private static final String ORACLECLASSNAME = "oracle.jdbc.OracleResultSet";

    static {
        try {
            Class oracleResultClass = null;
            try {
                // An absent Oracle driver is expected here. Any Throwable leaves the class null,
                // and only the plain subclass is built.
                oracleResultClass = Class.forName(ORACLECLASSNAME);
            } catch (Throwable ex) {
            }
            final Class oracleResultClassFinal = oracleResultClass;
            ClassProxy proxy = new ClassProxy();
            proxy.setMethodProxys(new DelegateProxy("rs") {
                @Override
                protected String getObjectString(Method method, String[] parameterNames, Class c, ClassGenerateContext context) {
                    // Methods declared on the Oracle interface are not on ResultSet, so the
                    // generated code casts rs to reach them.
                    if (method.getDeclaringClass() == oracleResultClassFinal) {
                        return "((" + ORACLECLASSNAME + ")rs)";
                    }
                    return "rs";
                }
            });
            Class<? extends PoolResultSet> generatedClass = proxy.generateClass(PoolResultSet.class);
            constructor = generatedClass.getConstructor(ResultSet.class, PoolStatement.class);
            constructor.setAccessible(true);

            if (oracleResultClass != null) {
                // The interface is added to the same proxy only after the plain class is
                // generated, so only the second class implements it.
                proxy.addInterface((Class) oracleResultClass);
                oracleClass = proxy.generateClass(PoolResultSet.class);
                oracleConstructor = oracleClass.getConstructor(ResultSet.class, PoolStatement.class);
                oracleConstructor.setAccessible(true);
            }
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
        }
    }


    protected ResultSet rs;
    protected PoolStatement statement;
    /**
     * Set only when the owner switched to a new statement while this result set was open. This
     * result set then owns closing that old statement.
     */
    private Statement realStatement;

    public PoolResultSet(ResultSet rs, PoolStatement statement) {
        this.rs = rs;
        this.statement = statement;
    }

    /**
     * 设置真实的statement
     *
     * @param realStatement 连接池内部新的statement
     */
    public final void setRealStatement(Statement realStatement) {
        this.realStatement = realStatement;
    }

    @Override
    public final Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public final void close() throws SQLException {
        try {
            // The finally block releases the statement even when the driver close fails.
            rs.close();
        } finally {
            if (realStatement != null) {
                statement.clearStatement(realStatement);
            } else {
                statement.clearResultSet();
            }
        }
    }

    @Override
    public final String toString() {
        return "pool:" + rs.toString();
    }

    public static PoolResultSet create(ResultSet rs, PoolStatement statement) {
        try {
            // Any driver class whose name contains oracle gets the Oracle-capable wrapper, which
            // exists only if the interface was loaded.
            if (rs.getClass().getName().contains("oracle")) {
                return oracleConstructor.newInstance(rs, statement);
            }
            return constructor.newInstance(rs, statement);
        } catch (Exception ex) {
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    public static Class<? extends PoolResultSet> getOracleClass() {
        return oracleClass;
    }

}
