/*
 * Fixed set of reserved words that isKeyword checks a word against, filled once when the class
 * loads and not changed afterwards. Words are stored lower-case and the argument is lower-cased
 * before lookup, so SELECT and Select both match. A null word throws NullPointerException.
 */
package net.galnenia.thunwind.util;

import java.util.HashSet;
import java.util.Set;

public final class KeyWords
{
	private static Set<String> keywords = new HashSet<>();

	static
	{
		// Names of database objects.
		keywords.add("system");
		keywords.add("user");
		keywords.add("database");
		keywords.add("table");
		keywords.add("column");
		keywords.add("key");
		keywords.add("index");
		keywords.add("procedure");
		keywords.add("function");
		keywords.add("trigger");

		// Query clause words.
		keywords.add("select");
		keywords.add("from");
		keywords.add("where");
		keywords.add("by");
		keywords.add("order");
		keywords.add("group");
		keywords.add("having");
		keywords.add("partition");
		keywords.add("over");

		// Sort, join and distinct modifiers.
		keywords.add("asc");
		keywords.add("desc");
		keywords.add("left");
		keywords.add("right");
		keywords.add("outter");
		keywords.add("full");
		keywords.add("inner");
		keywords.add("join");
		keywords.add("on");
		keywords.add("distinct");

		// Insert and update words.
		keywords.add("insert");
		keywords.add("values");
		keywords.add("update");
		keywords.add("set");

		// Predicate operators and literal values.
		keywords.add("in");
		keywords.add("like");
		keywords.add("not");
		keywords.add("null");
		keywords.add("is");
		keywords.add("between");
		keywords.add("true");
		keywords.add("false");

		// Statement verbs for definitions and calls.
		keywords.add("exists");
		keywords.add("create");
		keywords.add("drop");
		keywords.add("alter");
		keywords.add("call");
		keywords.add("use");

		// Column type names.
		keywords.add("varchar");
		keywords.add("longvarchar");
		keywords.add("char");
		keywords.add("int");
		keywords.add("integer");
		keywords.add("tinyint");
		keywords.add("bit");
		keywords.add("smallint");
		keywords.add("bigint");
		keywords.add("number");
		keywords.add("numeric");
		keywords.add("decimal");
		keywords.add("double");
		keywords.add("float");
		keywords.add("real");
		keywords.add("long");
		keywords.add("clob");
		keywords.add("blob");
		keywords.add("date");
		keywords.add("datetime");
		keywords.add("timestamp");
		keywords.add("binary");
		keywords.add("varbinary");
		keywords.add("longvarbinary");
		keywords.add("nchar");
		keywords.add("longnvarchar");
		keywords.add("nclob");
	}

	private KeyWords(){}

	public static boolean isKeyword(String word)
	{
		// toLowerCase here uses the JVM's default locale.
		return keywords.contains(word.toLowerCase());
	}
}
