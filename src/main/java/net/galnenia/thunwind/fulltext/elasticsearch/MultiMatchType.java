/*
 * Strategy names for a multi-match query; no valueOf is needed, because the constants are already
 * lowercase.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public enum MultiMatchType {
	best_fields, most_fields, cross_fields
}
