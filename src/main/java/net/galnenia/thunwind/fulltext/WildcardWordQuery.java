package net.galnenia.thunwind.fulltext;

/**
 * 通配符单词查询（在某个字段中用通配符查询单词表达式，包括特殊表达式）
 */
public class WildcardWordQuery extends FieldQuery
{
	private static final long serialVersionUID = 5175873315411375994L;

	private String word; // 单词（实例：*,?,*?*,?*?）

	/**
	 * 构造一个通配符单词查询
	 * 
	 * @param field 指定要查询的字段名
	 * @param word 单词（实例：*,?,*?*,?*?）
	 */
	public WildcardWordQuery(String field, String word)
	{
		super(field);
		this.word = word;
	}

	/**
	 * 获得单词（实例：*,?,*?*,?*?）
	 * 
	 * @return 返回单词
	 */
	public String getWord()
	{
		return word;
	}

	@Override
	public String toString()
	{
		// The word is put between quotes without escaping; * and ? stay as wildcards inside the
		// like text.
		return getField() + " like '" + word + "'";
	}
}
