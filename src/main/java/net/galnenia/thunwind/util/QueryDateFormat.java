/*
 * Turns a date pattern into SQL that formats a date expression. The constructor first asks the
 * dialect for a native pattern. Only when none comes back does it split the pattern into format
 * tokens and quoted literals. createSql then emits either one native format call or the per-token
 * SQL joined with the dialect's concat function. The static format renders a Java date as text,
 * choosing the pattern by its runtime type.
 */
package net.galnenia.thunwind.util;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * 拆解成为年,月,日,时,分,秒,毫秒,周的sql拼接, 如果数据库存在时间的sql函数,将会使用函数替代
 */
public class QueryDateFormat {
	private static final String TIMESTAMPFORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATEFORMAT = "yyyy-MM-dd";
	private static final String TIMEFORMAT = "HH:mm:ss";
	/**
	 * Row k holds the tokens that are k+1 characters long, so the constructor, trying j from 4
	 * down to 1, always matches the longest token first: "MMM" wins over "MM".
	 */
	public static final String[][] PARTS = {
			new String[] { "M", "d", "H", "h", "m", "s", "S", "E", "a" },
			new String[] { "yy", "MM", "dd", "HH", "hh", "mm", "ss" },
			new String[] { "MMM" },
			new String[] { "yyyy" } };

	private static class DatePart {
		private String part;
		/**
		 * 0:format 1:string
		 */
		private int type;

		/**
		 * Literal text is wrapped in single quotes so createSql can emit it directly as an SQL
		 * string.
		 */
		private DatePart(String part, int type) {
			if (type == 1)
				part = "'" + part + "'";
			this.part = part;
			this.type = type;
		}

		private String createSql(String dateSql, Dialect dialect) {
			return type == 0 ? dialect.createDatePartFormatSql(dateSql, part)
					: part;

		}

		public String toString() {
			return part;
		}
	}

	private String nativeFormat;
	private List<DatePart> parts;

	public QueryDateFormat(String format,Dialect dialect) {
		// With a null dialect, or one that has no native equivalent, nativeFormat stays null and
		// the pattern is tokenized; createSql then still needs a non-null dialect for concat.
		if (dialect != null)
			nativeFormat = dialect.changeDateFormat(format);
		if (nativeFormat == null) {
			parts = new ArrayList<DatePart>();

			int l = format.length();
			int index = 0;
			// Example for "yyyy-MM-dd": yyyy, '-', MM, '-', dd. Letters that appear in no row,
			// such as a lone y, stay in the literal runs.
			for (int i = 0; i < l; i++) {
				f: for (int j = PARTS.length; j > 0; j--) {
					boolean mathced = false;
					if (format.length() >= i + j) {
						String s = format.substring(i, i + j);
						for (int k = 0; k < PARTS[j - 1].length; k++) {
							if (s.equals(PARTS[j - 1][k])) {
								if (i > index) {
									parts.add(new DatePart(format.substring(
											index, i), 1));
								}
								index = i + j;
								parts.add(new DatePart(format.substring(i,
										index), 0));
								// the outer loop's i++ moves on to index
								i = index - 1;
								mathced = true;
								break;
							}
						}
					}
					if (mathced)
						break f;
				}
			}
			if (index < l) {
				parts.add(new DatePart(format.substring(index, l), 1));
			}
		}
	}

	public String createSql(String dateSql,Dialect dialect)
			throws PersistenceException {
		if (nativeFormat == null) {
			NativeFunction conactFunction = dialect.getNativeFunction("concat");
			String result = null;
			// Folds left, so three parts give concat(concat(a, b), c); with no parts the result
			// stays null.
			for (DatePart part : parts) {
				if (result == null)
					result = part.createSql(dateSql, dialect);
				else
					result = conactFunction.createSql(result,
							part.createSql(dateSql, dialect));
			}
			return result;
		}
		return dialect.createDateFormatSql(dateSql, nativeFormat);
	}

	public String toString() {
		return nativeFormat == null ? parts.toString() : nativeFormat;
	}

	public static String format(Date date) {
		// java.sql.Date and Time are tested first because both extend java.util.Date; anything
		// else gets the full timestamp pattern, without milliseconds.
		if (date instanceof java.sql.Date) {
			return DateUtils.getDateFormat(DATEFORMAT).format(date);
		} else if (date instanceof Time) {
			return DateUtils.getDateFormat(TIMEFORMAT).format(date);
		} else {
			return DateUtils.getDateFormat(TIMESTAMPFORMAT).format(date);
		}
	}

}
