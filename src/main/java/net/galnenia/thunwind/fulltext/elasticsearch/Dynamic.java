/*
 * Mapping dynamic setting whose valueOf yields true, false or strict in lowercase.
 */
package net.galnenia.thunwind.fulltext.elasticsearch;

import net.galnenia.commons.util.Value;

public enum Dynamic implements Value<String> {
	TRUE, FALSE, STRICT;

	@Override
	public String valueOf() {
		return name().toLowerCase();
	}

}
