/*
 * Contract for building an EntityMap for an entity class with a PersistenceManager, and an
 * Enumerated descriptor for an enum type.
 */
package net.galnenia.thunwind.map;

import net.galnenia.commons.util.Enumerated;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;

public interface EntityMapParser
{
	<T> EntityMap<T> parse(Class<T> type, PersistenceManager manager) throws PersistenceException;

	<E extends Enum> Enumerated<E> parseEnumerated(Class<E> enumType) throws PersistenceException;
}
