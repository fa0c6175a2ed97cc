package net.galnenia.thunwind;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * The connection a session hands out. It forwards every call to the real connection except
 * close, which is left to the connection provider that owns the connection, and logs the SQL of
 * the statements it prepares through the manager's log.
 */
public interface PersistenceConnection extends Connection {

    /**
     * The wrapped JDBC connection.
     */
    Connection getConnection();

    /**
     * close never reaches the real connection, so try-with-resources in callers does not close a
     * connection the provider still owns.
     */
    static PersistenceConnection create(Connection connection, PersistenceManager manager) {
        return (PersistenceConnection) Proxy.newProxyInstance(PersistenceConnection.class.getClassLoader(),
                new Class[]{PersistenceConnection.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    // getConnection is the only method declared on the interface itself.
                    if (method.getDeclaringClass() == PersistenceConnection.class) {
                        return connection;
                    } else if ("close".equals(name)) {
                        return null;
                    } else if ("equals".equals(name)) {
                        // Equality and hash follow the proxy's identity, not the wrapped
                        // connection's.
                        return proxy == args[0];
                    } else if ("hashCode".equals(name)) {
                        return System.identityHashCode(proxy);
                    } else if ("toString".equals(name)) {
                        return "PersistenceConnection(" + connection + ")";
                    }
                    if (("prepareStatement".equals(name) || "prepareCall".equals(name)) && manager != null) {
                        // The SQL is logged before the call, so it is logged even when preparing
                        // fails. args[0] is the SQL string.
                        manager.log(name + ":" + args[0]);
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException ex) {
                        // This rethrows the connection's own exception, such as SQLException,
                        // instead of the reflection wrapper.
                        throw ex.getCause();
                    }
                });
    }
}
