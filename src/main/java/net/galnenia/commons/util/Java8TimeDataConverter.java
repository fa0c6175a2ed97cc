/*
 * Converts between java.time values, the older Date, Calendar and java.sql types,
 * epoch-millisecond numbers and strings, for the DataConverter contract. parse tries each pattern
 * from DateUtils.getFormats in order and falls back along a chain from Instant through
 * ZonedDateTime and LocalDateTime to LocalDate. convert picks a branch by target class and then by
 * the value's type, often routing through ZonedDateTime or Instant in the system default zone.
 * toString formats with DateUtils default patterns. Formatters are compiled once per pattern and
 * kept in the shared FORMATTERS map.
 */
package net.galnenia.commons.util;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.MonthDay;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Java8TimeDataConverter implements DataConverter {
    /**
     * Cache of compiled formatters keyed by pattern string, filled by getFormatter.
     */
    public static final Map<String, DateTimeFormatter> FORMATTERS = new HashMap<String, DateTimeFormatter>();

    /**
     * Shared instance; with the constructor protected, subclasses are the only other way to create
     * one.
     */
    private static final Java8TimeDataConverter INSTANCE = new Java8TimeDataConverter();

    public static Java8TimeDataConverter getInstance() {
        return INSTANCE;
    }

    protected Java8TimeDataConverter() {
    }

    /**
     * Synchronized so two threads asking for a new pattern at once do not both write the HashMap.
     * A pattern is compiled on first request and the same formatter is returned afterwards; an
     * invalid pattern makes ofPattern throw IllegalArgumentException and nothing is cached.
     */
    public static synchronized DateTimeFormatter getFormatter(String format) {
        DateTimeFormatter formatter = FORMATTERS.get(format);
        if (formatter == null) {
            FORMATTERS.put(format, formatter = DateTimeFormatter.ofPattern(format));
        }
        return formatter;
    }


    /**
     * Returns the first value any pattern yields, so the order of DateUtils.getFormats decides the
     * winner when several patterns could read s. A parse failure, or a pattern lacking fields the
     * target needs, raises DateTimeException and moves on to the next pattern. null means c is not
     * handled here; Null.Object means c is handled but s could not be read.
     */
    public Object parse(Class c, String s) {
        if (c == Instant.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return Instant.from(getFormatter(format).parse(s));
                } catch (DateTimeException ex) {
                }
            }
            // When no pattern yields an instant, the text is read as a ZonedDateTime, which can
            // itself fall back to a local date-time placed in the system zone.
            ZonedDateTime zonedDateTime = (ZonedDateTime) parse(ZonedDateTime.class, s);
            if (!Null.isNull(zonedDateTime)) {
                return zonedDateTime.toInstant();
            } else return Null.Object;
        } else if (c == LocalDateTime.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return LocalDateTime.from(getFormatter(format).parse(s));
                } catch (DateTimeException ex) {
                }
            }
            // Text holding only a date is accepted here and placed at midnight, so a date-only
            // pattern still yields a LocalDateTime at 00:00.
            LocalDate localDate = (LocalDate) parse(LocalDate.class, s);
            if (!Null.isNull(localDate)) {
                return localDate.atStartOfDay();
            }
            else return Null.Object;
        } else if (c == LocalDate.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return LocalDate.from(getFormatter(format).parse(s));
                } catch (DateTimeException ex) {
                }
            }
            return Null.Object;
        } else if (c == LocalTime.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return LocalTime.from(getFormatter(format).parse(s));
                } catch (DateTimeException ex) {
                }
            }
            return Null.Object;
        } else if (c == ZonedDateTime.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return ZonedDateTime.from(getFormatter(format).parse(s));
                } catch (DateTimeException ex) {
                }
            }
            // Without zone information the local date-time is placed in the system default zone;
            // through this chain, date-only text becomes midnight in that zone.
            LocalDateTime localDateTime = (LocalDateTime) parse(LocalDateTime.class, s);
            if (!Null.isNull(localDateTime)) {
                return localDateTime.atZone(ZoneId.systemDefault());
            }
            else return Null.Object;
        } else if (c == YearMonth.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return YearMonth.parse(s, getFormatter(format));
                } catch (DateTimeException ex) {
                }
            }
            return Null.Object;
        } else if (c == MonthDay.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return MonthDay.parse(s, getFormatter(format));
                } catch (DateTimeException ex) {
                }
            }
            return Null.Object;
        } else if (c == Year.class) {
            for (String format : DateUtils.getFormats()) {
                try {
                    return Year.parse(s, getFormatter(format));
                } catch (DateTimeException ex) {
                }
            }
            return Null.Object;
        } else if (c == Month.class) {
            // A month is read first as its number 1 to 12, otherwise by enum name such as "MARCH".
            // Month.of throws on a number outside 1 to 12; an unknown name yields Null.Object.
            try {
                return Month.of(Integer.parseInt(s));
            } catch (NumberFormatException ex) {
                Month m = null;
                try {
                    m = Month.valueOf(s);
                } catch (IllegalArgumentException e) {
                }
                if (m != null) return m;
                else return Null.Object;
            }
        }
        // Any other class gets null rather than Null.Object.
        return null;
    }

    /**
     * Chooses a branch by target class c, then by the runtime type of v. Numbers are read as
     * milliseconds since the epoch, and local values without a zone are placed in the system
     * default zone. For the java.util.Date, java.sql and Calendar targets an unmatched value falls
     * through to null, while the java.time targets return Null.Object.
     */
    public Object convert(Class c, Object v) {
        if (c == java.util.Date.class) {
            if (v instanceof Instant) {
                return Date.from((Instant) v);
            } else if (v instanceof ZonedDateTime) {
                return new java.util.Date(((ZonedDateTime) v).toInstant().toEpochMilli());
            } else if (v instanceof Temporal) {
                Object data = convert(ZonedDateTime.class, v);
                if (!Null.isNull(data)) {
                    return new java.util.Date(((ZonedDateTime) data).toInstant().toEpochMilli());
                }
            }
        } else if (c == java.sql.Date.class) {
            if (v instanceof Instant) {
                return DateUtils.toSQLDate(((Instant) v).toEpochMilli());
            } else if (v instanceof ZonedDateTime) {
                // A ZonedDateTime keeps the local date of its own zone rather than going through
                // epoch milliseconds.
                return java.sql.Date.valueOf(((ZonedDateTime) v).toLocalDate());
            } else if (v instanceof LocalDate) {
                return java.sql.Date.valueOf((LocalDate) v);
            } else if (v instanceof LocalDateTime) {
                return java.sql.Date.valueOf(((LocalDateTime) v).toLocalDate());
            }
        } else if (c == Time.class) {
            if (v instanceof Instant) {
                return DateUtils.toSQLTime(((Instant) v).toEpochMilli());
            } else if (v instanceof ZonedDateTime) {
                return Time.valueOf(((ZonedDateTime) v).toLocalTime());
            } else if (v instanceof LocalTime) {
                return Time.valueOf((LocalTime) v);
            } else if (v instanceof LocalDateTime) {
                return Time.valueOf(((LocalDateTime) v).toLocalTime());
            }
        } else if (c == Timestamp.class) {
            if (v instanceof Instant) {
                return DateUtils.toSQLTimestamp(((Instant) v).toEpochMilli());
            } else if (v instanceof ZonedDateTime) {
                return Timestamp.valueOf(((ZonedDateTime) v).toLocalDateTime());
            } else if (v instanceof LocalDateTime) {
                return Timestamp.valueOf((LocalDateTime) v);
            } else if (v instanceof LocalDate) {
                return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
            }
        } else if (c == Calendar.class) {
            if (v instanceof Instant) {
                // Calendar.getInstance uses the default zone and locale; only its instant is set
                // from the value.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(((Instant) v).toEpochMilli());
                return calendar;
            } else if (v instanceof ZonedDateTime) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(((ZonedDateTime) v).toInstant().toEpochMilli());
                return calendar;
            } else if (v instanceof Temporal) {
                Object data = convert(ZonedDateTime.class, v);
                if (!Null.isNull(data)) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(((ZonedDateTime) data).toInstant().toEpochMilli());
                    return calendar;
                }
            }
        } else if (c == Instant.class) {
            if (v instanceof Number) {
                // Any Number is read through longValue, so 1000 is one second after the epoch and
                // 1500.9 becomes 1500 ms.
                return Instant.ofEpochMilli(((Number) v).longValue());
            } else if (v instanceof Calendar) {
                return Instant.ofEpochMilli(((Calendar) v).getTimeInMillis());
            } else if (v instanceof Date) {
                return Instant.ofEpochMilli(((Date) v).getTime());
            } else if (v instanceof ZonedDateTime) {
                return ((ZonedDateTime) v).toInstant();
            } else if (v instanceof Temporal) {
                Object data = convert(ZonedDateTime.class, v);
                if (!Null.isNull(data)) return ((ZonedDateTime) data).toInstant();
            }
            return Null.Object;
        } else if (c == ZonedDateTime.class) {
            // Calendars, Dates and numbers first become an Instant; java.sql.Date, Time and
            // Timestamp extend java.util.Date and come through here too.
            if (v instanceof java.lang.Number || v instanceof Calendar || v instanceof Date) {
                Object data = convert(java.time.Instant.class, v);
                if (data != null) return ((Instant) data).atZone(ZoneId.systemDefault());
            } else if (v instanceof Instant) {
                return ((Instant) v).atZone(ZoneId.systemDefault());
            } else if (v instanceof LocalDateTime) {
                return ((LocalDateTime) v).atZone(ZoneId.systemDefault());
            } else if (v instanceof LocalDate) {
                return ((LocalDate) v).atStartOfDay(ZoneId.systemDefault());
            } else if (v instanceof YearMonth) {
                // A YearMonth is pinned to the first day of its month at midnight.
                return ((YearMonth) v).atDay(1).atStartOfDay(ZoneId.systemDefault());
            }
            return Null.Object;
        } else if (c == LocalDateTime.class) {
            // Timestamp and java.sql.Date are tested before the generic Date case because both
            // extend java.util.Date and would otherwise take the epoch-millisecond route through
            // the system zone.
            if (v instanceof Timestamp) {
                return ((Timestamp) v).toLocalDateTime();
            } else if (v instanceof java.sql.Date) {
                return ((java.sql.Date) v).toLocalDate().atStartOfDay();
            } else if (v instanceof java.lang.Number || v instanceof Calendar || v instanceof Date || v instanceof Instant) {
                Object data = convert(ZonedDateTime.class, v);
                if (data != null) return ((ZonedDateTime) data).toLocalDateTime();
            } else if (v instanceof LocalDate) {
                return ((LocalDate) v).atStartOfDay();
            } else if (v instanceof YearMonth) {
                return ((YearMonth) v).atDay(1).atStartOfDay();
            }
            return Null.Object;
        } else if (c == LocalDate.class) {
            if (v instanceof Timestamp) {
                return ((Timestamp) v).toLocalDateTime().toLocalDate();
            } else if (v instanceof java.sql.Date) {
                return ((java.sql.Date) v).toLocalDate();
            } else if (v instanceof java.lang.Number || v instanceof Calendar || v instanceof Date || v instanceof Instant) {
                Object data = convert(ZonedDateTime.class, v);
                if (data != null) return ((ZonedDateTime) data).toLocalDate();
            } else if (v instanceof ZonedDateTime) {
                return ((ZonedDateTime) v).toLocalDate();
            } else if (v instanceof LocalDateTime) {
                return ((LocalDateTime) v).toLocalDate();
            }
            return Null.Object;
        } else if (c == LocalTime.class) {
            if (v instanceof Timestamp) {
                return ((Timestamp) v).toLocalDateTime().toLocalTime();
            } else if (v instanceof Time) {
                return ((Time) v).toLocalTime();
            } else if (v instanceof java.lang.Number || v instanceof Calendar || v instanceof Date || v instanceof Instant) {
                Object data = convert(ZonedDateTime.class, v);
                if (data != null) return ((ZonedDateTime) data).toLocalTime();
            } else if (v instanceof ZonedDateTime) {
                return ((ZonedDateTime) v).toLocalTime();
            } else if (v instanceof LocalDateTime) {
                return ((LocalDateTime) v).toLocalTime();
            }
            return Null.Object;
        } else if (c == YearMonth.class) {
            // Numbers and Dates are turned into a Calendar in the default zone and read from its
            // fields.
            java.util.Date d = null;
            Calendar calendar = null;
            if (v instanceof Number) {
                d = new java.util.Date(((Number) v).longValue());
            } else if (v instanceof java.util.Date) {
                d = (java.util.Date) v;
            }
            if (d != null) {
                calendar = Calendar.getInstance();
                calendar.setTime(d);
            }
            // Calendar months run 0 to 11 while YearMonth takes 1 to 12, hence the + 1: a Calendar
            // set in January gives month 1.
            if (calendar != null) return java.time.YearMonth.of(calendar.get(1), calendar.get(2) + 1);
            else if (v instanceof Temporal) {
                Temporal temporal;
                // An Instant has no YEAR or MONTH_OF_YEAR field, so it is first placed in the
                // system zone.
                if (v instanceof Instant) {
                    temporal = ((Instant) v).atZone(ZoneId.systemDefault());
                } else {
                    temporal = (Temporal) v;
                }
                // A temporal lacking either field, such as a LocalTime, falls through to
                // Null.Object.
                if (temporal.isSupported(ChronoField.YEAR) && temporal.isSupported(ChronoField.MONTH_OF_YEAR))
                    return java.time.YearMonth.of((int) temporal.getLong(ChronoField.YEAR), (int) temporal.getLong(ChronoField.MONTH_OF_YEAR));
            }
            return Null.Object;
        } else if (c == MonthDay.class) {
            java.util.Date d = null;
            Calendar calendar = null;
            if (v instanceof Number) {
                d = new java.util.Date(((Number) v).longValue());
            } else if (v instanceof java.util.Date) {
                d = (java.util.Date) v;
            }
            if (d != null) {
                calendar = Calendar.getInstance();
                calendar.setTime(d);
            }
            if (calendar != null) return java.time.MonthDay.of(calendar.get(2) + 1, calendar.get(5));
            else if (v instanceof Temporal) {
                Temporal temporal;
                if (v instanceof Instant) {
                    temporal = ((Instant) v).atZone(ZoneId.systemDefault());
                } else {
                    temporal = (Temporal) v;
                }
                // A YearMonth has no DAY_OF_MONTH field and so yields Null.Object here.
                if (temporal.isSupported(ChronoField.MONTH_OF_YEAR) && temporal.isSupported(ChronoField.DAY_OF_MONTH))
                    return java.time.MonthDay.of((int) temporal.getLong(ChronoField.MONTH_OF_YEAR), (int) temporal.getLong(ChronoField.DAY_OF_MONTH));
            }
            return Null.Object;
        }
        return null;
    }

    /**
     * Date-times use DateUtils.getDefaultFormat, and dates and times use their own defaults; an
     * Instant is shown in the system zone. Year and Month become plain numbers, so a Month prints
     * as 1 to 12, which parse reads back through Month.of. Any other value gives null.
     */
    public String toString(Object v) {
        if (v instanceof Instant) {
            return getFormatter(DateUtils.getDefaultFormat()).format(((Instant) v).atZone(ZoneId.systemDefault()));
        } else if (v instanceof ZonedDateTime) {
            return getFormatter(DateUtils.getDefaultFormat()).format((ZonedDateTime) v);
        } else if (v instanceof LocalDateTime) {
            return getFormatter(DateUtils.getDefaultFormat()).format((LocalDateTime) v);
        } else if (v instanceof LocalDate) {
            return getFormatter(DateUtils.getDefaultDateFormat()).format((LocalDate) v);
        } else if (v instanceof LocalTime) {
            return getFormatter(DateUtils.getDefaultTimeFormat()).format((LocalTime) v);
        } else if (v instanceof YearMonth) {
            return getFormatter("yyyy-MM").format((YearMonth) v);
        } else if (v instanceof MonthDay) {
            return getFormatter("MM/dd").format((MonthDay) v);
        } else if (v instanceof Year) {
            return Integer.toString(((Year) v).getValue());
        } else if (v instanceof Month) {
            return Integer.toString(((Month) v).getValue());
        }
        return null;
    }

    /**
     * Names the kind of value for each handled class; any other class gives null.
     */
    public String getDataTypeName(Class c) {
        if (Instant.class.isAssignableFrom(c)) return "datetime";
        else if (c == LocalDateTime.class) return "datetime";
        else if (c == ZonedDateTime.class) return "datetime";
        else if (c == LocalDate.class) return "date";
        else if (c == LocalTime.class) return "time";
        else if (c == YearMonth.class) return "yearmonth";
        else if (c == MonthDay.class) return "monthday";
        else if (c == Year.class) return "year";
        else if (c == Month.class) return "month";
        return null;
    }

    /**
     * Any Temporal implementation counts. MonthDay and Month implement TemporalAccessor but not
     * Temporal, so they are not base types here even though the other methods handle them.
     */
    public boolean isBaseType(Class c) {
        return Temporal.class.isAssignableFrom(c);
    }

    public boolean isBaseType(Object v) {
        return v instanceof Temporal;
    }

    public boolean isDate(Class c) {
        return Temporal.class.isAssignableFrom(c);
    }

    /**
     * This converter claims no numeric, integer or string types; all three checks return false.
     */
    public boolean isNumber(Class c) {
        return false;
    }

    public boolean isInteger(Class c) {
        return false;
    }

    public boolean isString(Class c) {
        return false;
    }
}
