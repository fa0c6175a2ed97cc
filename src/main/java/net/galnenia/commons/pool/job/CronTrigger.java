/*
 * Parses a cron-style expression into arrays of allowed values and steps a shared Calendar to the
 * instants that match. The expression has six or seven space-separated items: seconds, minutes,
 * hours, day of month, month, day of week, and an optional year. The constructor parses the items
 * and calls init, which aligns the Calendar to the first match at or after the later of now and
 * the start time. Each next() call then moves it strictly forward through nextTimestmp, carrying
 * from seconds up to years like an odometer. nextDate recomputes the allowed days for each month,
 * because weekday, last-day and working-day rules depend on the year and month.
 */
package net.galnenia.commons.pool.job;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import net.galnenia.commons.pool.PoolException;
import net.galnenia.commons.util.ExceptionUtils;

/**
 * Cron表达式触发器
 */
public class CronTrigger implements Trigger {
	/**
	 * Result of nextValue: the chosen value and whether the list wrapped around, which means the
	 * next larger unit must advance.
	 */
	private static class NextValue {
		private int value;
		private boolean carry;
		
		private NextValue(int value, boolean carry) {
			this.value = value;
			this.carry = carry;
		}
	}

	/**
	 * Tolerance in milliseconds that Schedule applies around nextTime: a run may start from
	 * nextTime - left, and a time point later than nextTime + right is skipped.
	 */
	private long left = 250;
	private long right = 250;
	/**
	 * Millisecond copy of timestamp; it is -1 when init finds no matching time up to the year
	 * 2099.
	 */
	private long nextTime;
	
	private int[] seconds;
	private int[] minutes;
	private int[] hours;
	/**
	 * Keeps the raw day-of-month item, because its allowed values depend on the month and are
	 * derived in nextDate.
	 */
	private String date;
	private int[] months;
	/**
	 * Raw day-of-week item, with names already turned into numbers and any 'l' or '#' suffix
	 * removed.
	 */
	private String day;
	private int[] years;
	
	/**
	 * Original expression, not lower-cased, used only in error messages.
	 */
	private String expression;	
	
	/**
	 * Current match; it becomes null once no later year exists.
	 */
	private Calendar timestamp;
	/**
	 * True when the date item ended in 'w', so each listed date moves to its nearest weekday.
	 */
	private boolean workDay;
	/**
	 * 0 means every matching weekday, -1 the last one in the month (trailing 'l'), and 1 to 5 the
	 * nth one (after '#').
	 */
	private int dayNo;
	/**
	 * Allowed days of week, 1 for Sunday to 7 for Saturday as in Calendar.DAY_OF_WEEK; null when
	 * the day item is "?".
	 */
	private int[] days;
	
	public CronTrigger(String expression) throws PoolException {
		this(expression, null);
	}
	
	/**
	 * Cron表达式
	 * @param expression 表达式
	 * @param startTime 开始时间
	 * @throws PoolException
	 */
	public CronTrigger(String expression, Date startTime) throws PoolException {
		this.expression = expression;
		// Lower-casing lets day names and the l and w flags be written in any case.
		expression = expression.toLowerCase();
		String[] ss = expression.split(" ");
		if (ss.length < 6) {
			throw new PoolException("count of cron expression item < 6!");
		}
		date = ss[3];
		day = ss[5];
		// At least one of day-of-month and day-of-week must be "?"; an expression that sets both
		// is rejected.
		if ("?".equals(date) || "?".equals(day)) {
		} else {
			throw new PoolException("one ? should be in date item and day item at least," + expression);
		}
		// A trailing 'w', as in "15w", asks for the weekday nearest that date; the flag is
		// stripped so the rest parses as numbers.
		workDay = date.charAt(date.length() - 1) == 'w';
		if (workDay) {
			date = date.substring(0, date.length() - 1);
		}
		
		// A bare "l" becomes day 7, so it matches every Saturday, with dayNo left at 0.
		if (day.equals("l")) {
			day = "7";
			days = createArray(1, 7, day);
		} else if (!"?".equals(day)) {
			// Replacing names before parsing lets them appear inside ranges and lists, so
			// "mon-fri" becomes "2-6".
			day = day.replaceAll("sun", "1");
			day = day.replaceAll("mon", "2");
			day = day.replaceAll("tue", "3");
			day = day.replaceAll("wed", "4");
			day = day.replaceAll("thu", "5");
			day = day.replaceAll("fri", "6");
			day = day.replaceAll("sat", "7");
			// "6l" means the last Friday of the month; combining 'l' with '#' is rejected.
			if (day.charAt(day.length() - 1) == 'l') {
				day = day.substring(0, day.length() - 1);
				dayNo = -1;
				if (day.indexOf("#") > 0) {
					throw new PoolException("l and # cannot be in day item all," + expression);
				}
			} else {
				// "2#3" means the third Monday; the number after '#' must be 1 to 5 because no
				// weekday occurs six times in a month.
				int index = day.indexOf("#");
				if (index > 0) {
					String s = day.substring(index + 1);
					day = day.substring(0, index);
					try {
						dayNo = Integer.parseInt(s);
					} catch (NumberFormatException ex) {
						throw new PoolException("there should be a number after #");
					}
					if (dayNo <= 0) {
						throw new PoolException("there should be a number which > 0 after #");
					}
					if (dayNo > 5) {
						throw new PoolException("there should be a number which <= 5 after #");
					}
				}
			}
			days = createArray(1, 7, day);
		}			
		
		seconds = createArray(0, 59, ss[0]);
		minutes = createArray(0, 59, ss[1]);
		hours = createArray(0, 23, ss[2]);
		months = createArray(1, 12, ss[4]);
		// The year item is optional and defaults to every year from 1970 to 2099.
		String s = "*";
		if (ss.length > 6) {
			s = ss[6];
		}
		years = createArray(1970, 2099, s);
		
		init(startTime);
		// init leaves timestamp null when no year up to 2099 matches, and callers see this as
		// getNextTime() returning -1.
		if (timestamp != null) {
			nextTime = timestamp.getTimeInMillis();
		} else {
			nextTime = -1;
		}
	}
	
	@Override
	public long getNextTime() {
		return nextTime;
	}
	
	@Override
	public long getLeft() {
		return left;
	}

	@Override
	public long getRight() {
		return right;
	}

	@Override
	public boolean next() {
		// Moves to the next match strictly after the current one; on false the previous nextTime
		// is kept.
		timestamp = nextTimestmp();
		if (timestamp != null) {
			nextTime = timestamp.getTimeInMillis();
		}
		return timestamp != null;
	}
	
	public void setLeft(long left) {
		this.left = left;
	}

	public void setRight(long right) {
		this.right = right;
	}

	/**
	 * 计算下一个时间点，时间按照循环表达式递增
	 * @return
	 */
	private Calendar nextTimestmp() {
		// Each unit moves strictly past its current value, and the next larger unit moves only
		// when that unit wraps to its first allowed value. For example, with seconds "0/30" and
		// minutes "*", 12:00:30 becomes 12:01:00.
		NextValue nextValue = nextValue(seconds, timestamp.get(Calendar.SECOND), true);
		timestamp.set(Calendar.SECOND, nextValue.value);
		if (!nextValue.carry) {
			return timestamp;
		}
		
		nextValue = nextValue(minutes, timestamp.get(Calendar.MINUTE), true);
		timestamp.set(Calendar.MINUTE, nextValue.value);
		if (!nextValue.carry) {
			return timestamp;
		}

		nextValue = nextValue(hours, timestamp.get(Calendar.HOUR_OF_DAY), true);
		timestamp.set(Calendar.HOUR_OF_DAY, nextValue.value);
		if (!nextValue.carry) {
			return timestamp;
		}

		// After the hour wraps, the date moves to the next allowed day of this month, and false
		// means one was found. Errors from nextDate are only logged, and the search then continues
		// in the following month.
		try {
			if (!nextDate(true)) {
				return timestamp;
			}
		} catch (PoolException ex) {
			ExceptionUtils.logException(ex);
		}
		
		// The day overflowed and nextDate already reset it to 1. The month (and the year, if the
		// month wraps) therefore moves forward, and that month is searched from its first day,
		// repeating until some month has a matching day.
		while (true) {				
			nextValue = nextValue(months, timestamp.get(Calendar.MONTH) + 1, true);
			timestamp.set(Calendar.MONTH, nextValue.value - 1);
			if (nextValue.carry) {
				nextValue = nextValue(years, timestamp.get(Calendar.YEAR), true);
				if (nextValue.carry) {
					return null;
				}
				timestamp.set(Calendar.YEAR, nextValue.value);
			}

			try {
				if (!nextDate(false)) {
					return timestamp;
				}
			} catch (PoolException ex) {
				ExceptionUtils.logException(ex);
			}				
		}
	}

	/**
	 * 设置开始时间，开始时间小于某个时间值的时间都会被丢弃
	 * @param startTime 开始时间
	 * @throws PoolException
	 */
	private void init(Date startTime) throws PoolException {
		// Starts from the current time, or from startTime when that lies in the future.
		timestamp = Calendar.getInstance();
		if (startTime != null && startTime.after(timestamp.getTime())) {
			timestamp.setTime(startTime);
		}
			
		
			// Seconds accept the current value (carry false). A wrap then forces the minute
			// strictly forward, and a minute wrap does the same for the hour. When hours wrap, the
			// Calendar moves one day on by adding 24 hours of milliseconds.
			NextValue nextValue = nextValue(seconds, timestamp.get(Calendar.SECOND), false);
			timestamp.set(Calendar.SECOND, nextValue.value);

			nextValue = nextValue(minutes, timestamp.get(Calendar.MINUTE), nextValue.carry);
			timestamp.set(Calendar.MINUTE, nextValue.value);

			nextValue = nextValue(hours, timestamp.get(Calendar.HOUR_OF_DAY), nextValue.carry);
			timestamp.set(Calendar.HOUR_OF_DAY, nextValue.value);
			if (nextValue.carry) {
				timestamp.setTimeInMillis(timestamp.getTimeInMillis() + 3600 * 24 * 1000);
			}
			// From here on, carry means "go to the next allowed month"; it starts false so that
			// the current month is tried first.
			nextValue.carry = false;
			
			while (true) {				
				int month = timestamp.get(Calendar.MONTH) + 1;
				nextValue = nextValue(months, month, nextValue.carry);
				// When the month changes, the day restarts at 1 and the time restarts at the first
				// allowed hour, minute and second. Setting day 1 before changing the month also
				// keeps a day such as 31 from rolling into the following month.
				if (nextValue.carry || nextValue.value != month) {
					timestamp.set(Calendar.DAY_OF_MONTH, 1);
					resetTime();
				}
				timestamp.set(Calendar.MONTH, nextValue.value - 1);

				// If there is no allowed year at or after this one, or after it when the month
				// wrapped, timestamp becomes null.
				nextValue = nextValue(years, timestamp.get(Calendar.YEAR), nextValue.carry);
				if (nextValue.carry) {
					timestamp = null;
					return;
				}
				timestamp.set(Calendar.YEAR, nextValue.value);

				int dateValue = timestamp.get(Calendar.DAY_OF_MONTH);
				// A matching day in this month ends the search, and if that day differs from the
				// aligned one the time restarts from the first allowed values. Otherwise the loop
				// retries with the next month.
				if (!nextDate(false)) {
					if (timestamp.get(Calendar.DAY_OF_MONTH) != dateValue) {
						resetTime();
					}
					return;
				}
				nextValue.carry = true;
			}
	}
	
	/**
	 * 计算下一个日期点
	 * @param carry 获取下一个匹配的时间点(当值为false时，计算的值大于等于设置的时间点)
	 * @return 是否到了月份的末尾
	 * @throws PoolException
	 */
	private boolean nextDate(boolean carry) throws PoolException {
		boolean overflow = false;
		int dateValue = timestamp.get(Calendar.DAY_OF_MONTH);
		int yearValue = timestamp.get(Calendar.YEAR);
		int monthValue = timestamp.get(Calendar.MONTH) + 1;
		int[] dates = null;
		// A "*" in either item allows every day. With carry, the day simply moves up by one, and
		// going past the month's length counts as an overflow; for example, 30 April gives 31 >
		// 30. Without carry, the current day is kept.
		if ("*".equals(date) || "*".equals(day)) {
			if (carry) {
				dateValue++;
				if (dateValue > getMaxDate(yearValue, monthValue)) {
					overflow = true;
				}
			}
		} else if ("?".equals(date)) {
			// A "?" date means the days come from the day-of-week rule.
			dates = getDayDate(yearValue, monthValue, days);
		} else {
			if ("l".equals(date)) {
				dates = new int[] { getMaxDate(yearValue, monthValue) };
			} else {
				// Days up to 31 are accepted, but days past this month's length are dropped, so
				// "31" skips 30-day months.
				dates = createArray(1, getMaxDate(yearValue, monthValue), 31, date);
			}
			// After each date moves to its nearest weekday, only values larger than the last kept
			// one survive, which removes duplicates. For example, "1,2w" in a month whose 1st is a
			// Saturday maps both dates to 3.
			if (workDay) {
				for (int i = 0; i < dates.length; i++) {
					dates[i] = getWorkDate(yearValue, monthValue, dates[i]);
				}
				int n = 0;
				for (int i = 0; i < dates.length; i++) {
					if (i > 0 && dates[i] > dates[n]) {
						n++;
						dates[n] = dates[i];
					}
				}
				n++;
				dates = subArray(dates, n);
			}			
		}
		
		if (dates != null) {
			NextValue nextValue = nextValue(dates, dateValue, carry);
			overflow = nextValue.carry;
			dateValue = nextValue.value;
		}
		if (overflow) {
			// Day 1 is set on overflow so the caller can change the month without the day rolling
			// over.
			dateValue = 1;
		}
		
		timestamp.set(Calendar.DAY_OF_MONTH, dateValue);
		return overflow;
	}
	
	/**
	 * 获取比给出值大的第一个值
	 * @param values 所有值
	 * @param value 给定值
	 * @param carry 获取下一个匹配的时间点(当值为false时，计算的值大于等于设置的时间点)
	 * @return 下一个值
	 */
	private NextValue nextValue(int[] values, int value, boolean carry) {
		// An empty list, such as day-of-month values all past this month's length, always reports
		// a carry with value 0.
		if (values.length == 0) {
			return new NextValue(0, true);
		}
		int i = 0;
		// Values must be ascending. With carry the result is the first value greater than value;
		// without carry it is the first value at least value. If there is none, the first value is
		// returned with carry set: for [0, 15, 30, 45] and 30 this gives 45 with carry and 30
		// without, while 50 gives 0 and a carry.
		while (i < values.length) {
			if (carry && values[i] <= value) {
				i++;
			} else if (!carry && values[i] < value) {
				i++;
			} else {
				break;
			}
		}
		if (i == values.length) {
			return new NextValue(values[0], true);
		} else {
			return new NextValue(values[i], false);
		}
	}
	
	/**
	 * 解析配置值生成有效值列表，值的大小必须在最小值和最大值之间。
	 * @param min 最小值
	 * @param max 最大值
	 * @param s 给定表达式
	 * @return 生成的值列表
	 * @throws PoolException
	 */
	private int[] createArray(int min, int max, String s) throws PoolException {
		return createArray(min, max, max, s);
	}
	
	/**
	 * 解析配置值生成有效值列表，值的大小必须在最小值和最大值之间。
	 * @param min 最小值
	 * @param max 最大值
	 * @param max0 允许的最大值，超过max的值会被忽略
	 * @param s 给定表达式
	 * @return 生成的值列表
	 * @throws PoolException
	 */
	private int[] createArray(int min, int max, int max0, String s) throws PoolException {
		int[] result;
		try {
			if (s.equals("*")) {
				result = new int[max - min + 1];
				for (int i = min; i <= max; i++) {
					result[i - min] = i;
				}			
			} else if (s.indexOf("-") > 0) {
				// "a-b" gives every value from a to b. b may reach max0 but is cut to max, so
				// "25-31" for a 30-day month gives 25 to 30. Because indexOf must be above 0, a
				// leading minus is not read as a range.
				int index = s.indexOf("-");
				int a = Integer.parseInt(s.substring(0, index));
				int b = Integer.parseInt(s.substring(index + 1));
				if (b < a) {
					throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + b + "<" + a);
				}
				if (a < min) {
					throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + a + "<" + min);
				}
				if (b > max0) {
					throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + b + ">" + max0);
				}
				if (b > max) {
					b = max;
				}
				
				result = new int[b - a + 1];
				for (int i = a; i <= b; i++) {
					result[i - a] = i;
				}
			} else if (s.indexOf("/") > 0) {
				int index = s.indexOf("/");
				int a = Integer.parseInt(s.substring(0, index));
				int b = Integer.parseInt(s.substring(index + 1));
				
				if (b == 0) {
					throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": step=0");
				}
				if (a < min) {
					throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + a + "<" + min);
				}
				if (a > max0) {
					throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + a + ">" + max0);
				}
				// A start between max and max0 is allowed and yields no values.
				if (a <= max) {
					result = new int[(max - a) / b + 1];
					for (int i = a; i <= max; i += b) {
						result[(i - a) / b] = i;
					}
				} else {
					result = new int[0];
				}
			} else {			
				// A plain number or comma list. Values keep the order given, and values between
				// max and max0 are dropped.
				String[] ss = s.split(",");
				result = new int[ss.length];
				int n = 0;
				for (String s0 : ss) {
					int x = Integer.parseInt(s0);
					if (x < min) {
						throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + x + "<" + min);
					}
					if (x > max0) {
						throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + x + ">" + max0);
					}
					if (x <= max) {
						result[n++] = x;
					}
				}
				result = subArray(result, n);
			}
		} catch (NumberFormatException ex) {
			// Any non-numeric part becomes a PoolException naming both the expression and the
			// item.
			throw new PoolException("incorrect cron expression \"" + expression + "\" in item \"" + s + "\": " + ex.getMessage());
		}
		return result;
	}
	
	/**
	 * 获取年月对应的最大日期值		
	 * @param year	年
	 * @param month	月
	 * @return		最大日期值
	 */
	private int getMaxDate(int year, int month) {		
		if (month == 2) {
			// Gregorian leap rule: 2000 gives 29 and 1900 gives 28.
			if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
				return 29;
			} else {
				return 28;
			}
		} else if (month == 4 || month == 6 || month == 9 || month == 11) {
			return 30;
		} else {
			return 31;
		}  
	}
	
	/**
	 * 获取离制定日期最近的工作日
	 * @param year	年
	 * @param month 月
	 * @param date	日
	 * @return 工作日
	 */
	private int getWorkDate(int year, int month, int date) {
		Calendar calendar = getCalendar(year, month, date);
		int day = calendar.get(Calendar.DAY_OF_WEEK); 
		// A Sunday moves to Monday, or back to Friday when it is the month's last day. A Saturday
		// moves to Friday, or forward to Monday when it is the 1st, so the result always stays
		// inside the month.
		if (day == Calendar.SUNDAY ) {
			if (date < getMaxDate(year, month)) {
				date = date + 1;
			} else {
				date = date - 2;
			}
		} else if ( day == Calendar.SATURDAY ) {
			if (date > 1) {
				date = date - 1;
			} else {
				date = date + 2;
			}
		} 
		return date;		
	}
	
	/**
	 * 获取每月中周几对应的日期
	 * @param year	年
	 * @param month 月
	 * @param days	周列表(1-7)
	 * @return		周几对应的日期
	 */
	private int[] getDayDate(int year, int month, int[] days) {
		int[] dates;		
		// The last occurrence of each weekday is counted back from the month's last day. In a
		// 31-day month ending on Wednesday (4), Friday (6) gives 31 + 6 - 4 - 7 = 26 and Monday
		// (2) gives 31 - (4 - 2) = 29.
		if (dayNo == -1) {
			dates = new int[days.length];
			int maxDate = getMaxDate(year, month);
			int maxDay = getCalendar(year, month, maxDate).get(Calendar.DAY_OF_WEEK);
			for (int i = 0; i < days.length; i++) {
				if (days[i] == maxDay) {
					dates[i] = maxDate;
				} else if (days[i] < maxDay) {
					dates[i] = maxDate - (maxDay - days[i]);
				} else {
					dates[i] = maxDate + days[i] - maxDay - 7;
				}
			}	
			// Several weekdays produce unordered dates, so they are sorted for nextValue.
			if (days.length > 1) {
				Arrays.sort(dates);
			}
		} else if (dayNo == 0) {
			int maxDate = getMaxDate(year, month);
			int firstDay = getCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK);
			
			dates = new int[days.length * 5];
			int n = 0;
			for (int day : days) {
				int date = 1;
				if (day > firstDay) {
					date = date + day - firstDay;
				} else if (day < firstDay) {
					date = date + (day - firstDay) + 7;
				}
				while (date <= maxDate) {
					dates[n++] = date;
					date = date + 7;
				}
			}
			if (n < dates.length) {
				dates = subArray(dates, n);
			}
			if (days.length > 1) {
				Arrays.sort(dates);
			}
		} else {
			int maxDate = getMaxDate(year, month);
			int firstDay = getCalendar(year, month, 1).get(Calendar.DAY_OF_WEEK);
			
			dates = new int[days.length];
			int n = 0;
			
			for (int day : days) {
				// The nth occurrence is the first one plus 7 × (n - 1), and it is dropped past the
				// month's end. The fifth Monday of a 31-day month starting on Wednesday would be
				// 34, so that month has no match.
				int date = 7 * (dayNo - 1) + 1;
				if (day > firstDay) {
					date = date + day - firstDay;
				} else if (day < firstDay) {
					date = date + (day - firstDay) + 7;
				}
				if (date <= maxDate) {
					dates[n++] = date;
				}
			}
			
			dates = subArray(dates, n);
			if (days.length > 1) {
				Arrays.sort(dates);
			}
		}

		return dates;
	}
	
	/**
	 * 生成子数组，长度与原数组相同时直接返回原数组
	 * @param src 原数组
	 * @param length 子数组大小
	 * @return 子数组
	 */
	private int[] subArray(int[] src, int length) {
		// When nothing is cut, src itself is returned, so callers must not assume they get a new
		// array.
		if (length == src.length) {
			return src;
		}
		int[] result = new int[length];
		System.arraycopy(src, 0, result, 0, length);
		return result;
	}
	
	/**
	 * 将时间设置为当天第一个匹配的时间点
	 */
	private void resetTime() {
		// Uses the first entry of each array, which is the smallest when the items are ascending.
		timestamp.set(Calendar.HOUR_OF_DAY, hours[0]);
		timestamp.set(Calendar.MINUTE, minutes[0]);
		timestamp.set(Calendar.SECOND, seconds[0]);
	}
	
	/**
	 * 根据年月日创建一个日期
	 * @param year	年
	 * @param month	月
	 * @param date	日
	 * @return 创建的日期，时间使用调用的时间
	 */
	public static Calendar getCalendar(int year, int month, int date) {
		// Only the date fields are set, so the time of day stays at the current time; this class
		// reads only DAY_OF_WEEK from the result.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, date);
		return calendar;
	}
}
