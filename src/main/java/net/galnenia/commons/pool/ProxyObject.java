package net.galnenia.commons.pool;

/**
 * 代理对象接口
 */
public interface ProxyObject {
	/**
	 * 设置该代理对象已经关闭
	 */
	public void setClosed();
}
