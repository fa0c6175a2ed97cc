package net.galnenia.crud;

/**
 * 基本实体crud功能接口
 *
 * @param <E> 实体类型
 * @param <K> 实体主键类型
 */
public interface EntityCrud<E, K> extends EditableCrud<E, K>, EntityDisplayCrud<E, K> {

	/**
	 * 给实体设置key
	 *
	 * @param entity 实体
	 * @param key    主键
	 * @throws Exception
	 */
	void setKey(E entity, K key) throws Exception;

	/**
	 * 删类标识字段
	 */
	String getDeleteTagField();

	/**
	 * 排序字段
	 */
	String getOrderField();

	/**
	 * 获取排序值。当新增的时候排序值一般为最大值，当设置为上下移时，值为下移增值，否则为上移递减值
	 *
	 * @param insert
	 */
	Integer getOrderValue(boolean insert) throws Exception;

	/**
	 * 保存之前操作
	 */
	boolean beforeSave() throws Exception;

	/**
	 * 保存之后操作
	 */
	void afterSave() throws Exception;

	/**
	 * 新增之前操作
	 *
	 * @throws Exception
	 */
	boolean beforeInsert() throws Exception;

	/**
	 * 新增之后操作
	 *
	 * @throws Exception
	 */
	void afterInsert() throws Exception;

	/**
	 * 修改之前操作
	 *
	 * @throws Exception
	 */
	boolean beforeUpdate() throws Exception;

	/**
	 * 修改之后操作
	 *
	 * @throws Exception
	 */
	void afterUpdate() throws Exception;

	/**
	 * 初化实体，比如在将实体加入到表中之前要设置其它字段，则可以在initEntity中完成
	 *
	 * @param entity
	 * @throws Exception
	 */
	void initEntity(E entity) throws Exception;

	/**
	 * 删除之前操作
	 *
	 * @param key
	 * @throws Exception
	 */
	boolean beforeDelete(K key) throws Exception;

	/**
	 * 删除之后操作
	 *
	 * @param key
	 * @throws Exception
	 */
	void afterDelete(K key, boolean deleted) throws Exception;

	/**
	 * 删除全部之前操作
	 *
	 * @throws Exception
	 */
	boolean beforeDeleteAll() throws Exception;

	/**
	 * 删除全部之后操作
	 *
	 * @throws Exception
	 */
	void afterDeleteAll() throws Exception;

	/**
	 * 新增，修改，批量设置和全部删除之后操作，会在afterSave,afterInsert,afterUpdate,afterDeleteall之后执行
	 *
	 * @throws Exception
	 */
	void afterChange() throws Exception;

	/**
	 * 复制实体对象
	 *
	 * @param key
	 * @throws Exception
	 */
	String duplicate(K key, String name) throws Exception;

	/**
	 * 复制实体对象
	 *
	 * @param entity
	 * @throws Exception
	 */
	E clone(E entity) throws Exception;

	/**
	 * 根据主键集合
	 *
	 * @param keys 主键集合，所有需要排序的主键的集会，按照排序的结果进行调节位置
	 */
	void sort(K[] keys) throws Exception;

	/**
	 * 判断字段是否唯一
	 *
	 * @param fields
	 */
	boolean isUnique(String... fields) throws Exception;

	/**
	 * 删除单个实体对象
	 *
	 * @param key 实体对象的主键
	 */
	boolean delete(K key) throws Exception;

	/**
	 * 删除全部数据
	 */
	int deleteAll() throws Exception;

	/**
	 * 导入功能
	 */
	void imp() throws Exception;
}
