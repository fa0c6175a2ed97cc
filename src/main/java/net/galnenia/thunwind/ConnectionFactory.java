package net.galnenia.thunwind;

/**
 * Supplies connection providers to the persistence layer.
 */
public interface ConnectionFactory {

	/**
	 * 获得连接提供者
	 * 
	 * @return 返回连接提供者
	 */
	public ConnectionProvider getConnectionProvider() throws Exception;

	/**
	 * 新创建连接提供者
	 * 
	 * @return 返回连接提供者
	 * @throws Exception
	 */
	public ConnectionProvider newConnectionProvider() throws Exception;

}
