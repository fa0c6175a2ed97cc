/*
 * Boolean operator names, declared in lowercase like the other plain enums here.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

public enum Operator {
	and, or
}
