/*
 * Contract for registering id columns at mapping time (initId) and later producing ids by name and
 * length within a session (getId).
 */
package net.galnenia.thunwind;

import net.galnenia.thunwind.map.IdGeneratable;

public interface IdGenerator {
	/**
	 * 注册主键信息
	 * @param idMap
	 * @throws PersistenceException
	 */
	void initId(String catalog,String schema,String table,String column,Class type,IdGeneratable idMap,PersistenceManager
			manager)
			throws PersistenceException;
	<T> T getId(String catalog,String schema,String columnName,int len,Class<T> type,Session session) throws PersistenceException;


}
