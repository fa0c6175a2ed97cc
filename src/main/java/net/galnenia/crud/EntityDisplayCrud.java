package net.galnenia.crud;

import java.util.List;

import net.galnenia.commons.util.InputFile;

/**
 * 用于显示的实体crud
 *
 * @param <E> 实体类型
 * @param <K> 实体主键类型
 */
public interface EntityDisplayCrud<E, K> extends DisplayCrud<E, K>, EntityBaseCrud<E>, KeyBaseCrud<E, K> {

	/**
	 * 强制加载字段集合
	 */
	List<String> getForceLoads();

	/**
	 * 获取排序列表
	 */
	List<OrderBy> getOrderBys();

	/**
	 * 在执行load前操作
	 */
	void beforeLoad(K key) throws Exception;

	/**
	 * 在加载之后操作
	 *
	 * @throws Exception
	 */
	void afterLoad() throws Exception;

	/**
	 * 导出实体信息
	 *
	 * @param key      主键或者主键拼接的字符串(其中一个主键)
	 * @return 导出的文件
	 * @throws Exception
	 */
	InputFile exportEntity(K key, String fileName) throws Exception;
}
