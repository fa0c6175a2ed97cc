/*
 * Sort directions used by Order; asc is the default there.
 */
package net.galnenia.thunwind.util;

public enum OrderType
{
	asc, desc;
}
