package net.galnenia.commons.pool;

/**
 * 代理对象接口
 */
public interface ProxyObject1 {
	/**
	 * 设置该代理对象已经关闭
	 */
	public void setClosed();

	/**
	 * 获取真实的对象
	 * 
	 * @return 真实对象
	 */
	public Object getObject();
}
