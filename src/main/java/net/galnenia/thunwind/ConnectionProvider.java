package net.galnenia.thunwind;

import java.sql.Connection;

/**
 * Source of JDBC connections; close releases whatever it holds.
 */
public interface ConnectionProvider {

	/**
	 * 获得连接
	 * 
	 * @return 返回连接
	 * @throws Exception
	 */
	Connection getConnection() throws Exception;

	/**
	 * 关闭，释放资源
	 * 
	 * @throws Exception
	 */
	void close() throws Exception;
}
