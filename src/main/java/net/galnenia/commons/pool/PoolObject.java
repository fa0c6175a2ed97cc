package net.galnenia.commons.pool;

/**
 * 池对象 用于获取对象的信息 该接口主要用于对象池中需要知道代理对象真实的类型，这样可以对原有对象进行复写
 */
public interface PoolObject {
	/**
	 * 获取对象当前的状态信息 该方法的实现需要轻量级，并且不能执行消耗运算；
	 *
	 * @return 对象当前的状态信息
	 */
	public String getLastState();

	/**
	 * 获取该对象的真实类型
	 *
	 * @return 对象的真实类型
	 */
	public Class getRealClass();
}
