/*
 * Builds a JndiDataSourceConnectionPool from flat properties keyed by the pool name. For pool
 * "main" it reads main.jndiname, main.user, main.password, main.databasetype, main.overtime and
 * every main.env.* entry, then sets the overtime on the finished pool.
 */
package net.galnenia.commons.pool.database;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;

public class JndiDataSourceConnectionPoolFactory implements ConnectionPoolFactory {

	public JndiDataSourceConnectionPoolFactory() {
	}

	public ConnectionPool createPool(Properties properties, String name, ConnectionContainer container) throws Exception {
		String jndiName = properties.getProperty(name + ".jndiname");

		// A missing or blank JNDI name is logged through the container and yields null instead of
		// a pool, so callers must handle a null result.
		if (jndiName == null || jndiName.trim().length() == 0) {
			container.log("jndi connection pool " + name + " have not define jndi name,canot create connection pool");
			return null;
		} else {
			jndiName = jndiName.trim();
		}

		String user = properties.getProperty(name + ".user");
		if (user != null) {
			user = user.trim();
			user = SystemConfig.decrypt(user);
		}
		// The password defaults to an empty string before trim and decrypt, while an absent user
		// stays null.
		String password = SystemConfig.decrypt(properties.getProperty(name + ".password", "").trim());

		String databaseType = properties.getProperty(name + ".databasetype");

		Hashtable<String, String> env = null;
		String envPre = name + ".env.";
		// Keys are cast to String and the prefix is stripped, e.g.
		// main.env.java.naming.provider.url becomes java.naming.provider.url; env stays null when
		// no key matches.
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String propName = (String) entry.getKey();
			if (propName.startsWith(envPre)) {
				propName = propName.substring(envPre.length());
				if (env == null) {
					env = new Hashtable<String, String>();
				}
				env.put(propName, (String) entry.getValue());
			}
		}

		JndiDataSourceConnectionPool result = new JndiDataSourceConnectionPool(name, databaseType, user, password, jndiName, env);

		String overtime = properties.getProperty(name + ".overtime");
		if (!StringUtils.isEmpty(overtime)) {
			// Configured in seconds and stored times 1000, so "30" becomes 30000; a non-numeric
			// value makes parseInt throw.
			result.setOvertime(Integer.parseInt(overtime.trim()) * 1000);
		} else {
			result.setOvertime(container.getOvertime());
		}
		return result;
	}
}
