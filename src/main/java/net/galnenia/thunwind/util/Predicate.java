/*
 * Maps all or each, in any letter case, to all; anything else, including null, maps to any.
 */
package net.galnenia.thunwind.util;

public enum Predicate
{
	all,any;

	public static Predicate getPredicate(String predicate)
	{
		if ("all".equalsIgnoreCase(predicate) || "each".equalsIgnoreCase(predicate)) return all;
		return any;
	}
}
