package net.galnenia.commons.util.imp;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.DataConverter;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.Null;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.MonthDay;
import org.joda.time.ReadableInstant;
import org.joda.time.ReadablePartial;
import org.joda.time.YearMonth;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The DataConverter for joda-time values (DateTime, Instant, LocalDateTime, LocalDate, LocalTime,
 * YearMonth, MonthDay), shaped like Java8TimeDataConverter: a class it does not handle gives
 * null, a value it cannot convert gives Null.Object. Values without a zone use the system default
 * zone.
 */
public class JodaTimeDataConverter implements DataConverter {

    /**
     * The cache is shared by all instances and guarded by getFormatter's class lock; a pattern
     * joda rejects is cached as null so it is not tried again.
     */
    private static final Map<String, DateTimeFormatter> FORMATTERS = new HashMap<String, DateTimeFormatter>();

    private static final JodaTimeDataConverter INSTANCE = new JodaTimeDataConverter();

    public static JodaTimeDataConverter getInstance() {
        return INSTANCE;
    }

    protected JodaTimeDataConverter() {
    }

    /**
     * Null for a pattern joda cannot use, such as "XXX" offsets.
     */
    private static synchronized DateTimeFormatter getFormatter(String format) {
        // containsKey and not get, so a cached null is told apart from a missing entry.
        if (!FORMATTERS.containsKey(format)) {
            DateTimeFormatter formatter = null;
            try {
                formatter = DateTimeFormat.forPattern(format);
            } catch (IllegalArgumentException ex) {
            }
            FORMATTERS.put(format, formatter);
        }
        return FORMATTERS.get(format);
    }

    /**
     * Tries every format from DateUtils in order, then ISO 8601 (which covers the offsets that
     * joda patterns cannot read).
     */
    public Object parse(Class c, String s) {
        if (!isBaseType(c)) return null;
        for (String format : DateUtils.getFormats()) {
            DateTimeFormatter formatter = getFormatter(format);
            if (formatter == null) continue;
            // The first format that parses wins, so the order of the DateUtils formats decides
            // between ambiguous texts. UnsupportedOperationException comes from a formatter that
            // cannot parse.
            try {
                return parse(c, s, formatter);
            } catch (IllegalArgumentException | UnsupportedOperationException ex) {
            }
        }
        try {
            return parse(c, s, ISODateTimeFormat.dateTimeParser());
        } catch (IllegalArgumentException ex) {
            // Null.Object tells the caller the type was handled but the text was no date, unlike
            // null.
            return Null.Object;
        }
    }

    private Object parse(Class c, String s, DateTimeFormatter formatter) {
        if (c == DateTime.class) return formatter.parseDateTime(s);
        if (c == Instant.class) return formatter.parseDateTime(s).toInstant();
        if (c == LocalDateTime.class) return formatter.parseLocalDateTime(s);
        if (c == LocalDate.class) return formatter.parseLocalDate(s);
        if (c == LocalTime.class) return formatter.parseLocalTime(s);
        // The formatter has no parse method for YearMonth or MonthDay, so their own static parse
        // is used.
        if (c == YearMonth.class) return YearMonth.parse(s, formatter);
        if (c == MonthDay.class) return MonthDay.parse(s, formatter);
        // Reached for ReadableInstant classes other than DateTime and Instant; then every format
        // fails and parse gives Null.Object.
        throw new IllegalArgumentException(c.getName());
    }

    /**
     * To java.util dates and calendars from joda values, and to joda types from numbers (epoch
     * milliseconds), dates, calendars and other joda values.
     */
    public Object convert(Class c, Object v) {
        if (c == Date.class || c == java.sql.Date.class || c == Time.class || c == Timestamp.class || c == Calendar.class) {
            if (v instanceof LocalTime && c == Time.class) {
                // A LocalTime has no date, so it is set on day zero of the epoch in the default
                // zone; 08:30 gives a Time of 08:30 local on that day.
                return new Time(((LocalTime) v).toDateTimeToday().withDate(1970, 1, 1).getMillis());
            }
            Date date = toDate(v);
            // Null for a value without a date, such as a LocalTime asked for as a Date, or a
            // MonthDay.
            if (date == null) return null;
            long millis = date.getTime();
            if (c == Date.class) return date;
            if (c == java.sql.Date.class) return DateUtils.toSQLDate(millis);
            if (c == Time.class) return DateUtils.toSQLTime(millis);
            if (c == Timestamp.class) return DateUtils.toSQLTimestamp(millis);
            // Calendar.getInstance uses the default zone and locale.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        }
        if (!isBaseType(c)) return null;
        Object source = v;
        if (v instanceof Number) {
            // Any number is taken as epoch milliseconds, with fractions cut off, e.g. 1.9 gives 1
            // ms.
            source = ((Number) v).longValue();
        } else if (v instanceof Calendar) {
            // Through a Date, so the result has the ISO chronology and not the calendar's.
            source = ((Calendar) v).getTime();
        } else if (v instanceof ReadablePartial && (c == DateTime.class || c == Instant.class || c == LocalDateTime.class)) {
            // A local value is placed in the system zone at the start of its day (or month).
            source = toDate(v);
        }
        // Text is not handled here but by parse; it and other objects give Null.Object.
        if (!(source instanceof Long || source instanceof Date || source instanceof ReadableInstant || source instanceof ReadablePartial)) {
            return Null.Object;
        }
        try {
            if (c == DateTime.class) return new DateTime(source);
            if (c == Instant.class) return new Instant(source);
            if (c == LocalDateTime.class) return new LocalDateTime(source);
            if (c == LocalDate.class) return new LocalDate(source);
            if (c == LocalTime.class) return new LocalTime(source);
            if (c == YearMonth.class) return new YearMonth(source);
            if (c == MonthDay.class) return new MonthDay(source);
            // Reached for ReadableInstant classes other than DateTime and Instant.
            return null;
        } catch (IllegalArgumentException ex) {
            // e.g. a LocalTime has no date for a LocalDate.
            return Null.Object;
        }
    }

    /**
     * A joda value as a java.util.Date; null for values that are not joda values or have no date.
     */
    private static Date toDate(Object v) {
        if (v instanceof ReadableInstant) return new Date(((ReadableInstant) v).getMillis());
        if (v instanceof LocalDateTime) return ((LocalDateTime) v).toDate();
        if (v instanceof LocalDate) return ((LocalDate) v).toDate();
        // A YearMonth becomes the first day of its month at midnight in the default zone.
        if (v instanceof YearMonth) return ((YearMonth) v).toLocalDate(1).toDate();
        return null;
    }

    /**
     * Returns null for types this converter does not format.
     */
    public String toString(Object v) {
        if (v instanceof ReadableInstant) {
            // Converted to a DateTime in the default zone before formatting, so the printed time
            // is local.
            return ((ReadableInstant) v).toInstant().toDateTime().toString(DateUtils.getDefaultFormat());
        } else if (v instanceof LocalDateTime) {
            return ((LocalDateTime) v).toString(DateUtils.getDefaultFormat());
        } else if (v instanceof LocalDate) {
            return ((LocalDate) v).toString(DateUtils.getDefaultDateFormat());
        } else if (v instanceof LocalTime) {
            return ((LocalTime) v).toString(DateUtils.getDefaultTimeFormat());
        } else if (v instanceof YearMonth) {
            // These two types use fixed patterns rather than a DateUtils default.
            return ((YearMonth) v).toString("yyyy-MM");
        } else if (v instanceof MonthDay) {
            return ((MonthDay) v).toString("MM/dd");
        }
        return null;
    }

    public String getDataTypeName(Class c) {
        // Every class accepted by isBaseType gets a name here.
        if (ReadableInstant.class.isAssignableFrom(c) || c == LocalDateTime.class) return "datetime";
        else if (c == LocalDate.class) return "date";
        else if (c == LocalTime.class) return "time";
        else if (c == YearMonth.class) return "yearmonth";
        else if (c == MonthDay.class) return "monthday";
        return null;
    }

    /**
     * The joda instants and the local types listed in the class comment count as base types and
     * as dates.
     */
    public boolean isBaseType(Class c) {
        return ReadableInstant.class.isAssignableFrom(c) || c == LocalDateTime.class || c == LocalDate.class || c == LocalTime.class
                || c == YearMonth.class || c == MonthDay.class;
    }

    public boolean isBaseType(Object v) {
        return v != null && isBaseType(v.getClass());
    }

    public boolean isDate(Class c) {
        // Every type handled here counts as a date, including LocalTime and MonthDay.
        return isBaseType(c);
    }

    public boolean isNumber(Class c) {
        // None of the joda types counts as a number, integer or string.
        return false;
    }

    public boolean isInteger(Class c) {
        return false;
    }

    public boolean isString(Class c) {
        return false;
    }
}
