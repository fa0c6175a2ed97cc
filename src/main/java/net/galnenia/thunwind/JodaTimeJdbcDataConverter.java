/*
 * Converts the four joda-time types LocalDate, LocalTime, LocalDateTime and DateTime for JDBC
 * through a single shared instance. Reads always fetch a Timestamp, then narrow it to the
 * requested type. Binding picks setDate, setTime or setTimestamp from the value's runtime class.
 * setDataType maps the declared class to a java.sql.Types code. For an unhandled type, each method
 * answers null or false so that another converter can take over.
 */
package net.galnenia.thunwind;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import net.galnenia.commons.util.Null;
import net.galnenia.thunwind.meta.ColumnInfo;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Maps the joda-time types to SQL DATE, TIME and TIMESTAMP. PersistenceManager registers it only
 * when joda-time is on the class path.
 */
public class JodaTimeJdbcDataConverter implements JdbcDataConverter {

    /**
     * Holds no state, so one instance serves every caller; the private constructor keeps it the
     * only one.
     */
    public static final JodaTimeJdbcDataConverter INSTANCE = new JodaTimeJdbcDataConverter();

    private JodaTimeJdbcDataConverter() {
    }

    @Override
    public Object getValue(ResultSet rs, int index, Class type, PersistenceManager manager) throws SQLException {
        // All four types are read through getTimestamp, even from DATE or TIME columns; the
        // Timestamp is then narrowed in toValue.
        return isHandled(type) ? toValue(type, rs.getTimestamp(index)) : null;
    }

    @Override
    public Object getValue(CallableStatement cstmt, int index, Class type, PersistenceManager manager) throws SQLException {
        return isHandled(type) ? toValue(type, cstmt.getTimestamp(index)) : null;
    }

    @Override
    public boolean fillStatement(PreparedStatement stmt, int index, Object value, PersistenceManager manager) throws SQLException {
        if (value instanceof LocalDate) {
            // Binds as epoch millis; toDate places the date at the start of that day in the JVM
            // default time zone.
            stmt.setDate(index, new java.sql.Date(((LocalDate) value).toDate().getTime()));
        } else if (value instanceof LocalTime) {
            // toDateTimeToday attaches today's date in the default zone, so the bound Time carries
            // today's date along with the time of day.
            stmt.setTime(index, new java.sql.Time(((LocalTime) value).toDateTimeToday().getMillis()));
        } else if (value instanceof LocalDateTime) {
            stmt.setTimestamp(index, new Timestamp(((LocalDateTime) value).toDate().getTime()));
        } else if (value instanceof DateTime) {
            stmt.setTimestamp(index, new Timestamp(((DateTime) value).getMillis()));
        } else {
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
        } else if (type == LocalDateTime.class || type == DateTime.class) {
            columnInfo.setDataType(Types.TIMESTAMP);
        } else {
            return false;
        }
        return true;
    }

    private static boolean isHandled(Class type) {
        return type == LocalDate.class || type == LocalTime.class || type == LocalDateTime.class || type == DateTime.class;
    }

    private static Object toValue(Class type, Timestamp timestamp) {
        // SQL NULL gives Null.Object, which callers can tell apart from the null that means "type
        // not handled".
        if (timestamp == null) {
            return Null.Object;
        }
        // The instant is read back in the default zone, then narrowed to the requested type.
        DateTime dateTime = new DateTime(timestamp.getTime());
        if (type == LocalDate.class) {
            return dateTime.toLocalDate();
        } else if (type == LocalTime.class) {
            return dateTime.toLocalTime();
        } else if (type == LocalDateTime.class) {
            return dateTime.toLocalDateTime();
        }
        // Only DateTime reaches here, because both getValue methods call isHandled first.
        return dateTime;
    }
}
