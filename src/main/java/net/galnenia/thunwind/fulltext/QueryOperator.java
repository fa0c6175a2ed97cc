package net.galnenia.thunwind.fulltext;

/**
 * 运算枚举
 */
public enum QueryOperator
{
	/**
	 * Lower level binds tighter in TextQueryParser: not 10, and 20, or 30.
	 */
	and, // 并且
	or, // 或者
	not, // 取相反
}
