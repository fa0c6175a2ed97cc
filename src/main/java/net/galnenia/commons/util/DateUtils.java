package net.galnenia.commons.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers: formatting and parsing with the project's default patterns, day arithmetic and
 * calendar fields. All calendar work uses the system default time zone.
 */
public final class DateUtils {
    private static final String DEFAULTFORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DEFAULTDATEFORMAT = "yyyy-MM-dd";
    private static final String DEFAULTTIMEFORMAT = "HH:mm:ss";

    /**
     * Patterns that toDate accepts, longest first. They are also valid DateTimeFormatter patterns,
     * since Java8TimeDataConverter parses with the same list. "yyyy-MM" and "MM/dd" read back what
     * that converter writes for YearMonth and MonthDay.
     */
    private static final String[] FORMATS = {
            "yyyy-MM-dd HH:mm:ss.SSS",
            DEFAULTFORMAT,
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ssz",
            "yyyy-MM-dd'T'HH:mm:ss",
            DEFAULTDATEFORMAT,
            "EEE, dd MMM yyyy HH:mm:ss z",
            DEFAULTTIMEFORMAT,
            "yyyy-MM",
            "MM/dd"
    };

    private DateUtils() {
    }

    public static String[] getFormats() {
        // A copy, so callers cannot reorder or change the list that toDate walks.
        return FORMATS.clone();
    }

    public static String getDefaultFormat() {
        return DEFAULTFORMAT;
    }

    public static String getDefaultDateFormat() {
        return DEFAULTDATEFORMAT;
    }

    public static String getDefaultTimeFormat() {
        return DEFAULTTIMEFORMAT;
    }

    /**
     * Same pattern as getDefaultFormat, so milliseconds are not written.
     */
    public static String getDefaultTimestampFormat() {
        return DEFAULTFORMAT;
    }

    /**
     * A new format each call, since SimpleDateFormat is not thread safe. English names keep month
     * and weekday text stable whatever the system locale is.
     */
    public static DateFormat getDateFormat(String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH);
    }

    /**
     * The HTTP date format, e.g. "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    public static DateFormat getGMTFormat() {
        // GMT is a literal and the zone is fixed to GMT, so the text and the time always agree;
        // Locale.US keeps day and month names in English.
        DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Formats with the default pattern "yyyy-MM-dd HH:mm:ss"; null gives null.
     */
    public static String toString(Date date) {
        return toString(date, DEFAULTFORMAT);
    }

    public static String toString(Date date, String format) {
        if (date == null) return null;
        return getDateFormat(format).format(date);
    }

    /**
     * Parses text with the first of getFormats() that reads the whole trimmed string. Null, empty
     * or unreadable text gives null rather than an exception, so callers can use this as a test.
     */
    public static Date toDate(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.length() == 0) return null;
        for (String format : FORMATS) {
            DateFormat dateFormat = getDateFormat(format);
            // Strict parsing rejects values such as month 13 or hour 25 instead of rolling them
            // over.
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(s, position);
            // The index check rejects a partial read, so "2020-01-02x" gives null although
            // "yyyy-MM-dd" reads its first ten characters.
            if (date != null && position.getIndex() == s.length()) return date;
        }
        return null;
    }

    /**
     * Drops the time of day, giving midnight of the same day.
     */
    public static Date truncate(Date date) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Midnight is taken in the system default zone, so the same instant can truncate to
        // different days on machines in different zones.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDate(Date date, int days) {
        Calendar calendar = toCalendar(date);
        // Adding days keeps the local time of day across daylight saving changes, so one day added
        // is not always 86400000 ms.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Adds months; a day past the end of the new month moves back to its last day (Jan 31 + 1
     * gives Feb 28 or 29).
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = toCalendar(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * The current year.
     */
    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getYear(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * Zero-based month, 0 for January, as Calendar.MONTH.
     */
    public static int getMonth(Date date) {
        return toCalendar(date).get(Calendar.MONTH);
    }

    /**
     * Day of month, from 1.
     */
    public static int getDate(Date date) {
        return toCalendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Day of week, 1 for Sunday to 7 for Saturday, as Calendar.DAY_OF_WEEK and the SQL weekday
     * functions of the dialects.
     */
    public static int getDay(Date date) {
        return toCalendar(date).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Whole calendar days from one date to another, ignoring the time of day; negative when to is
     * before from.
     */
    public static int getDaysInterval(Date from, Date to) {
        ZoneId zone = ZoneId.systemDefault();
        // Both instants become local dates in one zone first, so 23:59 to 00:01 the next day
        // counts as 1.
        return (int) ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(),
                to.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * Describes a duration in milliseconds by its non-zero parts, e.g. 3723000 gives "1h2m3s" and
     * 500 gives "0s". A negative duration (unknown) gives an empty string.
     */
    public static String getTimeSizeString(long millis) {
        if (millis < 0) return "";
        long seconds = millis / 1000;
        long days = seconds / 86400;
        // Remainders keep each part in range while days are not capped, e.g. 90061000 ms gives
        // "1d1h1m1s".
        long hours = seconds / 3600 % 24;
        long minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        StringBuilder buffer = new StringBuilder();
        if (days > 0) buffer.append(days).append('d');
        if (hours > 0) buffer.append(hours).append('h');
        if (minutes > 0) buffer.append(minutes).append('m');
        // The empty check still writes "0s" when every part is zero, e.g. for under one second.
        if (seconds > 0 || buffer.length() == 0) buffer.append(seconds).append('s');
        return buffer.toString();
    }

    /**
     * The SQL date of the day holding that instant, at midnight.
     */
    public static java.sql.Date toSQLDate(long millis) {
        // Only the date is moved to local midnight; Time and Timestamp below keep the instant
        // unchanged.
        return new java.sql.Date(truncate(new Date(millis)).getTime());
    }

    public static Time toSQLTime(long millis) {
        return new Time(millis);
    }

    public static Timestamp toSQLTimestamp(long millis) {
        return new Timestamp(millis);
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        // A null date throws NullPointerException here, unlike toString, which returns null.
        calendar.setTime(date);
        return calendar;
    }
}
