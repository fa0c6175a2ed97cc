package net.galnenia.thunwind;

import net.galnenia.thunwind.map.EntityMap;

/**
 * Creates entities and plain objects bound to a session.
 */
public interface EntityFactory {
	/**
	 * 创建一个实体(ProxyBean)
	 * @param entityMap 实体类型映射
	 * @param session 会话
	 * @return 返回创建的实体
	 * @throws Exception
	 */
	<T>T createEntity(EntityMap<T> entityMap,Session session) throws Exception;
	
	/**
	 * 创建一个对象(不是ProxyBean)
	 * @param type 类型
	 * @param session 会话
	 * @return 返回创建的实体
	 * @throws Exception
	 */
	<T>T createObject(Class<T> type,Session session) throws Exception;

}
