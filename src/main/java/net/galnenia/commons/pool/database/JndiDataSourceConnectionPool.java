package net.galnenia.commons.pool.database;

import java.sql.Connection;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * A connection pool over a DataSource looked up by JNDI name, with the given JNDI environment
 * (null for the default one).
 */
public class JndiDataSourceConnectionPool extends ConnectionPool {
	private final String user;
	private final String password;
	private final String jndiName;
	private final Hashtable<String, String> env;

	public JndiDataSourceConnectionPool(String name, String databaseType, String user, String password, String jndiName, Hashtable<String, String> env) {
		super(name, databaseType);
		this.user = user;
		this.password = password;
		this.jndiName = jndiName;
		this.env = env;
	}

	/**
	 * Without a user the DataSource's own credentials are used.
	 */
	@Override
	protected Connection createConnection() throws Exception {
		// A new context is made for each connection, so a changed JNDI binding is used from the
		// next connection on.
		InitialContext context = env == null ? new InitialContext() : new InitialContext(env);
		DataSource dataSource;
		try {
			dataSource = (DataSource) context.lookup(jndiName);
		} finally {
			// Closed even when the lookup or the cast fails. The DataSource found stays in use
			// after the context is closed.
			context.close();
		}
		// The password is used only together with a user.
		return user == null ? dataSource.getConnection() : dataSource.getConnection(user, password);
	}
}
