/*
 * Produces the SQL text of a database-specific function call from rendered arguments.
 */
package net.galnenia.thunwind.util;

import net.galnenia.thunwind.PersistenceException;

public interface NativeFunction
{
	String createSql(String ... parameters) throws PersistenceException;
}
