/*
 * Allowed values of Property.index; the constant names are already lowercase, unlike DataType,
 * which lowercases in valueOf.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public enum IndexType {
	analyzed, not_analyzed, no
}
