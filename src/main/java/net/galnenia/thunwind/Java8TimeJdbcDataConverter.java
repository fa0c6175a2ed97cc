/*
 * Converts between java.time values and JDBC DATE, TIME and TIMESTAMP values for the persistence
 * manager. getValue reads the java.sql type that matches the requested class, and toValue turns it
 * into that class. fillStatement binds a value through its java.sql type, and setDataType picks
 * the SQL type of a column. For types they do not handle, these methods answer null or false.
 * LocalDateTime, Instant, ZonedDateTime and OffsetDateTime all go through TIMESTAMP.
 */
package net.galnenia.thunwind;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.galnenia.commons.util.Null;
import net.galnenia.thunwind.meta.ColumnInfo;

/**
 * Maps the java.time types to SQL DATE, TIME and TIMESTAMP; zoned values are read in the system
 * time zone.
 */
public class Java8TimeJdbcDataConverter implements JdbcDataConverter {

    /**
     * The single instance; the constructor is private and the converter keeps no state.
     */
    public static final Java8TimeJdbcDataConverter INSTANCE = new Java8TimeJdbcDataConverter();

    private Java8TimeJdbcDataConverter() {
    }

    @Override
    public Object getValue(ResultSet rs, int index, Class type, PersistenceManager manager) throws SQLException {
        if (type == LocalDate.class) {
            return toValue(type, rs.getDate(index));
        } else if (type == LocalTime.class) {
            return toValue(type, rs.getTime(index));
        } else if (isTimestamp(type)) {
            return toValue(type, rs.getTimestamp(index));
        }
        // Null here means an unhandled type, while a SQL NULL of a handled type comes back from
        // toValue as Null.Object.
        return null;
    }

    @Override
    public Object getValue(CallableStatement cstmt, int index, Class type, PersistenceManager manager) throws SQLException {
        if (type == LocalDate.class) {
            return toValue(type, cstmt.getDate(index));
        } else if (type == LocalTime.class) {
            return toValue(type, cstmt.getTime(index));
        } else if (isTimestamp(type)) {
            return toValue(type, cstmt.getTimestamp(index));
        }
        return null;
    }

    @Override
    public boolean fillStatement(PreparedStatement stmt, int index, Object value, PersistenceManager manager) throws SQLException {
        if (value instanceof LocalDate) {
            // Date.valueOf and Time.valueOf keep the date or clock fields as they are, with no
            // zone conversion.
            stmt.setDate(index, Date.valueOf((LocalDate) value));
        } else if (value instanceof LocalTime) {
            stmt.setTime(index, Time.valueOf((LocalTime) value));
        } else if (value instanceof LocalDateTime) {
            stmt.setTimestamp(index, Timestamp.valueOf((LocalDateTime) value));
        } else if (value instanceof Instant) {
            // Instant, ZonedDateTime and OffsetDateTime are bound as a point in time, so the zone
            // or offset itself is not stored.
            stmt.setTimestamp(index, Timestamp.from((Instant) value));
        } else if (value instanceof ZonedDateTime) {
            stmt.setTimestamp(index, Timestamp.from(((ZonedDateTime) value).toInstant()));
        } else if (value instanceof OffsetDateTime) {
            stmt.setTimestamp(index, Timestamp.from(((OffsetDateTime) value).toInstant()));
        } else {
            // A null value lands here too, because instanceof fails for null.
            return false;
        }
        return true;
    }

    @Override
    public boolean setDataType(ColumnInfo columnInfo, Class type, PersistenceManager manager) {
        if (type == LocalDate.class) {
            columnInfo.setDataType(Types.DATE);
        } else if (type == LocalTime.class) {
            columnInfo.setDataType(Types.TIME);
        } else if (isTimestamp(type)) {
            columnInfo.setDataType(Types.TIMESTAMP);
        } else {
            // Returning false leaves columnInfo unchanged.
            return false;
        }
        return true;
    }

    private static boolean isTimestamp(Class type) {
        return type == LocalDateTime.class || type == Instant.class || type == ZonedDateTime.class || type == OffsetDateTime.class;
    }

    private static Object toValue(Class type, java.util.Date date) {
        if (date == null) {
            // Null.Object marks a SQL NULL so callers can tell it from the null of an unhandled
            // type.
            return Null.Object;
        }
        if (type == LocalDate.class) {
            // These casts hold because getValue used getDate for LocalDate, getTime for LocalTime
            // and getTimestamp for the rest.
            return ((Date) date).toLocalDate();
        } else if (type == LocalTime.class) {
            return ((Time) date).toLocalTime();
        }
        // Every type left is one of the four timestamp classes.
        LocalDateTime localDateTime = ((Timestamp) date).toLocalDateTime();
        if (type == LocalDateTime.class) {
            return localDateTime;
        } else if (type == Instant.class) {
            // The instant comes straight from the Timestamp and does not go through localDateTime.
            return ((Timestamp) date).toInstant();
        } else if (type == ZonedDateTime.class) {
            // The stored clock fields are placed in the JVM's default zone, so a value read as
            // 10:00 becomes 10:00 there whatever zone was written.
            return localDateTime.atZone(ZoneId.systemDefault());
        }
        // Only OffsetDateTime reaches this line, and it gets the default zone's offset at that
        // moment.
        return localDateTime.atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }
}
