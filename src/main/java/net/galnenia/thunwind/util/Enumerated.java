/*
 * Converts between an enum constant and the value stored for it. It looks up the persistence
 * manager registered for the enum's class and delegates to that manager's enumerated mapping; any
 * exception is handed to ExceptionUtils.wrapException.
 */
package net.galnenia.thunwind.util;

import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.thunwind.PersistenceManager;

public final class Enumerated
{
	private Enumerated(){}

	public static <E extends Enum> E getEnumValue(Class<E> type, Object value)
	{
		try
		{
			return PersistenceManager.getManager(type).getEnumerated(type).getEnumValue(value);
		}
		catch (Exception ex)
		{
			ExceptionUtils.wrapException(ex);
		}
		return null;
	}

	public static <E extends Enum> Object getValue(E enumValue)
	{
		try
		{
			Class<E> type = (Class<E>)enumValue.getClass();
			return PersistenceManager.getManager(type).getEnumerated(type).getValue(enumValue);
		}
		catch (Exception ex)
		{
			ExceptionUtils.wrapException(ex);
		}
		return null;
	}
}
