/*
 * Parses SQL text with embedded parameter markers into literal and parameter items, caches the
 * result per text, and renders it against an argument map on each call. The marker ? introduces an
 * optional parameter, : a required one, and # a value inlined as a SQL literal. Bound values
 * become ? placeholders and are appended to the caller's list in the same order.
 */
package net.galnenia.thunwind.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.SysValue;
import net.galnenia.thunwind.dialect.Dialect;

public class ParameterizedSql
{
	/**
	 * Parsed statements keyed by exact text, never cleared.
	 */
	private static final Map<String, ParameterizedSql> sqls = new HashMap<>();

	private enum ItemType
	{
		string, requiredParameter, notRequiredParameter, replacedParameter;
	}

	private class Item
	{
		private String s;

		private ItemType type;

		/**
		 * -1 for a plain name, -2 for a bracketed [name], or the element index from name[n].
		 */
		private int index = -1;

		/**
		 * Target type from an @ suffix; null means the value is bound unchanged.
		 */
		private Class c;

		private Item(String s, ItemType type)
		{
			if (type != ItemType.string)
			{
				// An unnamed marker takes the next positional name from the enclosing statement's
				// counter, so a=? and b=? read arguments 1 and 2.
				if (s.length() == 0) s = Integer.toString(parameterIndex++);
				else
				{
					int index = s.indexOf('[');
					if (index >= 0)
					{
						if (s.charAt(s.length() - 1) != ']') throw new PersistenceRuntimeException("error parameter name " + s);

						if (index == 0)
						{
							this.index = -2;
							s = s.substring(1, s.length() - 1);
						}
						else
						{
							try
							{
								this.index = Integer.parseInt(s.substring(index + 1, s.length() - 1));
							}
							catch (NumberFormatException ex)
							{
								throw new PersistenceRuntimeException("error parameter name " + s);
							}
							s = s.substring(0, index);
						}
					}
					else
					{
						// A suffix such as id@int converts the value to Integer before binding; an
						// unrecognised suffix is stripped without any conversion.
						index = s.indexOf('@');
						if (index > 0)
						{
							String cs = s.substring(index + 1);
							if ("date".equals(cs)) c = Date.class;
							else
							if ("int".equals(cs)) c = Integer.class;
							else
							if ("long".equals(cs)) c = Long.class;
							else
							if ("float".equals(cs)) c = Float.class;
							else
							if ("double".equals(cs)) c = Double.class;
							else
							if ("short".equals(cs)) c = Short.class;
							else
							if ("byte".equals(cs)) c = Byte.class;
							else
							if ("string".equals(cs)) c = String.class;

							s = s.substring(0, index);
						}
					}
				}
			}
			this.s = s;
			this.type = type;
		}

		private void setValue(StringBuilder buffer, List<Object> parameters, Object value, Dialect dialect) throws PersistenceException
		{
			// Null values and SysValue null markers are written as the literal null, and database
			// system values as the dialect's SQL for them, so none of these add a bind parameter.
			if (value == null)
			{
				buffer.append("null");
			}
			else
			{
				if (value instanceof SysValue.DatabaseValue)
				{
					buffer.append(dialect.getSysValue(((SysValue.DatabaseValue)value).getName()));
				}
				else
				{
					if (SysValue.isNull(value))
					{
						buffer.append("null");
					}
					else
					{
						if (c != null) value = DataConvert.convertType(c, value);

						if (type == ItemType.replacedParameter) buffer.append(format(value, dialect));
						else
						{
							buffer.append("?");
							parameters.add(value);
						}
					}
				}
			}
		}
	}

	private List<Item> items = new ArrayList<>();

	private String sql;

	private int parameterIndex = 1;

	private ParameterizedSql(String sql)
	{
		int n = sql.length();
		boolean inString = false, quotBefore = false;
		char c;
		StringBuilder token = new StringBuilder();
		ItemType type = ItemType.string;

		for (int i = 0; i < n; i++)
		{
			c = sql.charAt(i);

			if (c == '\'')
			{
				// Inside a literal a quote toggles quotBefore, so a doubled quote stays part of
				// the literal and a single quote followed by another character ends it; the quote
				// characters themselves are kept in the text.
				if (inString) quotBefore ^= true;
				else inString = true;
			}
			else
			{
				if (inString)
				{
					if (quotBefore)
					{
						inString = quotBefore = false;
					}
					else
					{
						token.append(c);
						continue;
					}
				}
				
				// After a marker, letters, digits, _, ., $, brackets and @ extend the parameter
				// name; any other character ends it.
				if (type != ItemType.string && (
						c == '_' ||
						c == '.' ||
						c == '$' ||
						c == '[' || c == ']' ||
						c >= 'a' && c <= 'z' ||
						c >= 'A' && c <= 'Z' ||
						c >= '0' && c <= '9' ||
						c == '@'))
				{
					token.append(c);
					continue;
				}

				if (c == '?' || c == '#' || c == ':')
				{
					// The text gathered so far is closed as an item before the new marker begins.
					items.add(new Item(token.toString(), type));
					token = new StringBuilder();
					type = c == '?' ? ItemType.notRequiredParameter : c == ':' ? ItemType.requiredParameter : ItemType.replacedParameter;
					continue;
				}
			}

			// Character code 3 is written as #, which puts # in the output without starting a
			// parameter.
			if (c == 3) c = '#';
			if (type != ItemType.string)
			{
				items.add(new Item(token.toString(), type));
				type = ItemType.string;
				token = new StringBuilder().append(c);
			}
			else token.append(c);
		}

		// A marker at the very end, even with no name, still yields a parameter item.
		if (token.length() > 0 || type != ItemType.string) items.add(new Item(token.toString(), type));
		this.sql = sql;
	}

	public static ParameterizedSql getParameterizedSql(String sql)
	{
		// Parsing happens under the cache lock, so each text is parsed once.
		synchronized (sqls)
		{
			ParameterizedSql parameterizedSql = sqls.get(sql);
			if (parameterizedSql == null)
			{
				sqls.put(sql, parameterizedSql = new ParameterizedSql(sql));
			}
			return parameterizedSql;
		}
	}

	public String getNativeSql(Map args, List<Object> parameters, Dialect dialect) throws PersistenceException
	{
		StringBuilder buffer = new StringBuilder(sql.length());
		for (Item item : items)
		{
			if (item.type == ItemType.string)
			{
				buffer.append(item.s);
			}
			else
			{
				Object value = args.get(item.s);
				// An indexed name takes that element of a list, array or other collection. A
				// missing or null element, or a value that is none of these, raises the error.
				if (item.index >= 0)
				{
					Object itemValue = null;
					if (value != null)
					{
						if (value instanceof List) itemValue = ((List)value).get(item.index);
						else
						if (value.getClass().isArray()) itemValue = Array.get(value, item.index);
						else
						if (value instanceof Collection)
						{
							int index = 0;
							for (Object obj : (Collection)value) if (index++ == item.index)
							{
								itemValue = obj;
								break;
							}
						}
					}
					if (itemValue == null) throw new PersistenceException("parameter " + item.s + " must be an array or collection");
					item.setValue(buffer, parameters, itemValue, dialect);
				}
				else
				{
					if (value == null)
					{
						// An absent optional parameter renders as null, e.g. a=? becomes a=null.
						if (item.type == ItemType.requiredParameter) throw new PersistenceException("parameter " + item.s + " cannot be null for sql:\"" + sql + "\"");
						buffer.append("null");
					}
					else
					{
						// A map value becomes key=value terms joined by and, skipping null values.
						// A key starting with % paired with a String value becomes a contains
						// match, e.g. {%name: jo} gives name like ? bound to %jo%. A map with no
						// usable entry gives 1=1.
						if (value instanceof Map)
						{
							boolean b = false;
							for (Map.Entry entry : (Set<Map.Entry>)((Map)value).entrySet())
							{
								value = entry.getValue();
								if (value != null)
								{
									if (b) buffer.append(" and ");
									else b = true;

									String key = entry.getKey().toString();
									if (key.charAt(0) == '%' && value instanceof String)
									{
										buffer.append(key.substring(1)).append(" like ?");
										value = "%" + value + "%";
										parameters.add(value);
									}
									else
									{
										buffer.append(key).append("=");
										item.setValue(buffer, parameters, value, dialect);
									}
								}
							}
							if (!b) buffer.append("1=1");
						}
						else
						{
							Iterator iterator = null;
							// Byte and char arrays are bound as single values; other values
							// CollectionUtils can iterate become (?,?,?), or (null) when empty.
							if (item.index == -1 && !(value instanceof byte[]) && !(value instanceof char[])) iterator = CollectionUtils.getIterator(value);
							if (iterator != null)
							{
								boolean b = false;
								buffer.append("(");
								while (iterator.hasNext())
								{
									if (b) buffer.append(",");
									else b = true;
									item.setValue(buffer, parameters, iterator.next(), dialect);
								}
								if (!b) buffer.append("null");
								buffer.append(")");
							}
							else
							{
								if (item.index == -2)
								{
									// A bracketed name binds the whole value as one parameter,
									// wrapping a scalar in a one-element array of its own class.
									if (!value.getClass().isArray() && !(value instanceof Collection))
									{
										Object[] array = (Object[])(Object[])Array.newInstance(value.getClass(), 1);
										array[0] = value;
										value = array;
									}
								}
								item.setValue(buffer, parameters, value, dialect);
							}
						}
					}
				}
			}
		}
		return buffer.toString();
	}

	private static String format(Object value, Dialect dialect) throws PersistenceException
	{
		if (value == null) return "null";
		// Quotes are doubled, e.g. O'Brien becomes 'O''Brien'; dates go through the dialect's
		// todate function.
		if (value instanceof String) return "'" + ((String)value).replace("'", "''") + "'";
		if (value instanceof Date) return dialect.getNativeFunction("todate").createSql("'" + QueryDateFormat.format((Date)value) + "'");
		return value.toString();
	}

	public static String getNativeSql(String sql, Map args, List<Object> paramters, Dialect dialect) throws PersistenceException
	{
		return getParameterizedSql(sql).getNativeSql(args, paramters, dialect);
	}
}
