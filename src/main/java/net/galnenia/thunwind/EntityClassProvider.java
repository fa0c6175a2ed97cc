package net.galnenia.thunwind;

/**
 * 提供实体类型的接口
 *
 */
public interface EntityClassProvider {
	/**
	 * 根据catalog和schema获得实体类型
	 * @param catalog 目录名
	 * @param schema 计划名
	 * @return 返回实体类型
	 */
	public Class getEntityClass(String catalog,String schema);

}
