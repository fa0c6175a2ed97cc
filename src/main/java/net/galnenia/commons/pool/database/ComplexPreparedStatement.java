/*
 * Wraps a PreparedStatement so that every execution is repeated on a second statement. Each
 * supported setter forwards its value to the wrapped statement and appends a typed Parameter entry
 * to a shared list. Each execute variant first runs the wrapped statement, then copies that list
 * and passes Jobs.run a task. The task opens a connection for the same pool, prepares the same
 * SQL, replays the entries through fillStatement and executes again. Streams and readers are read
 * fully at set time, so both the wrapped call and every replay can read them. Parameters must be
 * set before execute for the replay to see them.
 */
package net.galnenia.commons.pool.database;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.io.CacheData;

public class ComplexPreparedStatement extends ComplexStatement implements PreparedStatement {

    /**
     * One recorded setter call: the parameter index, a type tag that picks the setter
     * fillStatement calls, and the value. Optional extras are the SQL type, a length or scale, and
     * a calendar; each constructor fills only some of them.
     */
    private static class Parameter {
        private int index;
        private String type;
        private Object value;
        public Parameter(int index, String type, Object value) {
            this.index = index;
            this.type = type;
            this.value = value;
        }
        /**
         * Instance field initializers run before any constructor body, whatever their position in
         * the class. So -1 is the default whenever a constructor does not assign sqlType, and the
         * same holds for length and calendar below.
         */
        private int sqlType = -1;

        public Parameter(int index, String type, Object value, int sqlType) {
            this.index = index;
            this.type = type;
            this.value = value;
            this.sqlType = sqlType;
        }

        /**
         * Holds a stream length, or the scale-or-length of setObject. fillStatement treats any
         * value of 0 or below as "no length given".
         */
        private long length = -1;

        public Parameter(int index, String type, Object value, int sqlType, long length) {
            this.index = index;
            this.type = type;
            this.value = value;
            this.sqlType = sqlType;
            this.length = length;
        }

        /**
         * Stays null unless the calendar constructor is used, and fillStatement then calls the
         * overload without a calendar.
         */
        private Calendar calendar;

        public Parameter(int index, String type, Object value, Calendar calendar) {
            this.index = index;
            this.type = type;
            this.value = value;
            this.calendar = calendar;
        }
    }

    /**
     * The statement the caller really uses. Its results are what the execute methods return. It
     * also reaches the superclass, which keeps the pool name used by the replay task.
     */
    private PreparedStatement statement;
    /**
     * Kept so that the replay task can prepare an identical statement on its own connection.
     */
    private String sql;

    /**
     * The sql argument should be the text the wrapped statement was prepared from, since replays
     * prepare exactly this string.
     */
    public ComplexPreparedStatement(PreparedStatement statement, String pool, Connection connection,
                                    String sql) {
        super(statement, pool, connection);
        this.statement = statement;
        this.sql = sql;
    }

    // Applies the given snapshot of recorded parameters to another statement
    private void fillStatement(PreparedStatement statement, List<Parameter> parameters) throws SQLException {
        int index;
        String type;
        Object value;
        Calendar calendar;
        long length;
        // Entries are applied in the order they were recorded. If one index was set twice without
        // clearParameters, the later call overwrites the earlier one on the target statement, just
        // as it did on the wrapped one.
        for (Parameter parameter : parameters) {
            index = parameter.index;
            type = parameter.type;
            value = parameter.value;
            calendar = parameter.calendar;
            length = parameter.length;
            // A buffered stream gives a fresh input stream for each replay.
            if (value instanceof CacheData) {
                try {
                    value = ((CacheData) value).getInputStream();
                } catch (IOException ex) {
                    throw new SQLException(ex);
                }
            }
            // For the "null" tag the value slot holds the type name, if any. A null value picks
            // the two-argument setNull, so setNull(2, sqlType, null) replays as setNull(2,
            // sqlType).
            if ("null".equals(type)) {
                if (value == null) {
                    statement.setNull(index, parameter.sqlType);
                } else {
                    statement.setNull(index, parameter.sqlType, (String) value);
                }
            } else if ("boolean".equals(type)) {
                // Primitive setters stored boxed values, so each cast must match the tag. For
                // example, "int" always carries an Integer, because setInt autoboxes its argument.
                statement.setBoolean(index, (Boolean) value);
            } else if ("byte".equals(type)) {
                statement.setByte(index, (Byte) value);
            } else if ("short".equals(type)) {
                statement.setShort(index, (Short) value);
            } else if ("int".equals(type)) {
                statement.setInt(index, (Integer) value);
            } else if ("long".equals(type)) {
                statement.setLong(index, (Long) value);
            } else if ("float".equals(type)) {
                statement.setFloat(index, (Float) value);
            } else if ("double".equals(type)) {
                statement.setDouble(index, (Double) value);
            } else if ("bigDecimal".equals(type)) {
                statement.setBigDecimal(index, (BigDecimal) value);
            } else if ("string".equals(type)) {
                statement.setString(index, (String) value);
            } else if ("bytes".equals(type)) {
                statement.setBytes(index, (byte[]) value);
            } else if ("date".equals(type)) {
                // A date, time or timestamp recorded without a calendar, or with a null one,
                // replays through the overload without a calendar.
                if (calendar == null) {
                    statement.setDate(index, (Date) value);
                } else {
                    statement.setDate(index, (Date) value, calendar);
                }
            } else if ("time".equals(type)) {
                if (calendar == null) {
                    statement.setTime(index, (Time) value);
                } else {
                    statement.setTime(index, (Time) value, calendar);
                }
            } else if ("timestamp".equals(type)) {
                if (calendar == null) {
                    statement.setTimestamp(index, (Timestamp) value);
                } else {
                    statement.setTimestamp(index, (Timestamp) value, calendar);
                }
            } else if ("asciiStream".equals(type)) {
                // Length -1 (not given) and 0 both fall to the overload without a length. A stream
                // set with length 0 is therefore replayed with no length at all.
                if (length > 0) {
                    statement.setAsciiStream(index, (InputStream) value, length);
                } else {
                    statement.setAsciiStream(index, (InputStream) value);
                }
            } else if ("unicodeStream".equals(type)) {
                // The length was recorded as a long from an int argument, so narrowing it back
                // loses nothing.
                statement.setUnicodeStream(index, (InputStream) value, (int) length);
            } else if ("binaryStream".equals(type)) {
                if (length > 0) {
                    statement.setBinaryStream(index, (InputStream) value, length);
                } else {
                    statement.setBinaryStream(index, (InputStream) value);
                }
            } else if ("object".equals(type)) {
                // A scale above 0 picks the four-argument form. Otherwise a positive SQL type
                // picks the typed form, and the rest go untyped. For example, setObject(1, x,
                // Types.DECIMAL, 0) stores length 0, so it replays as setObject(1, x,
                // Types.DECIMAL).
                if (length > 0) {
                    statement.setObject(index, value, parameter.sqlType, (int) length);
                } else if (parameter.sqlType > 0) {
                    statement.setObject(index, value, parameter.sqlType);
                } else {
                    statement.setObject(index, value);
                }
            } else if ("url".equals(type)) {
                statement.setURL(index, (URL) value);
            } else if ("nstring".equals(type)) {
                statement.setNString(index, (String) value);
            } else if ("characterStream".equals(type)) {
                // The recorded char array is shared by every replay. A new CharArrayReader over it
                // gives each target statement its own read position.
                if (length > 0) {
                    statement.setCharacterStream(index, new CharArrayReader((char[]) value), length);
                } else {
                    statement.setCharacterStream(index, new CharArrayReader((char[]) value));
                }
            } else if ("nCharacterStream".equals(type)) {
                if (length > 0) {
                    statement.setNCharacterStream(index, new CharArrayReader((char[]) value), length);
                } else {
                    statement.setNCharacterStream(index, new CharArrayReader((char[]) value));
                }
            }
        }
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // The wrapped statement runs first. If it throws, no replay is scheduled and the exception
        // reaches the caller.
        ResultSet rs = statement.executeQuery();
        // The copy is taken after execution, so setters or clearParameters called later do not
        // change what this task replays. The Parameter objects inside are shared, but nothing
        // assigns their fields after construction.
        final List<Parameter> snapshot = new ArrayList<>(parameters);
        Jobs.run(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                PreparedStatement statement = null;
                try {
                    // pool is the superclass field. The local statement below shadows the field,
                    // so the task never touches the caller's statement.
                    connection = DefaultConnection.getConnection(pool);
                    statement = connection.prepareStatement(sql);
                    fillStatement(statement, snapshot);
                    // The result set of the replay is discarded; only the wrapped statement's rs
                    // goes back to the caller.
                    statement.executeQuery();
                } catch (Throwable ex) {
                    // failures of the repeated execution are ignored
                } finally {
                    // Runs on every path, including when getting the connection failed and both
                    // locals are still null.
                    IOUtils.close(statement, connection);
                }
            }
        });
        return rs;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // The same flow as executeQuery: the wrapped update count is returned, whatever happens
        // later in the replay.
        int ret = statement.executeUpdate();
        final List<Parameter> snapshot = new ArrayList<>(parameters);
        Jobs.run(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                PreparedStatement statement = null;
                try {
                    connection = DefaultConnection.getConnection(pool);
                    statement = connection.prepareStatement(sql);
                    fillStatement(statement, snapshot);
                    statement.executeUpdate();
                } catch (Throwable ex) {
                    // failures of the repeated execution are ignored
                } finally {
                    IOUtils.close(statement, connection);
                }
            }
        });
        return ret;
    }

    /**
     * Grows with every recorded setter call and is emptied only by clearParameters. Because
     * execute does not clear it, repeated executions replay every earlier entry, and the recording
     * order still leaves the latest value on each index.
     */
    private List<Parameter> parameters = new ArrayList<>();

    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        statement.setNull(parameterIndex, sqlType);
        // No value is passed, so the value slot stays null and fillStatement picks the setNull
        // form without a type name.
        parameters.add(new Parameter(parameterIndex, "null", null, sqlType));
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        statement.setBoolean(parameterIndex, x);
        // The boolean is autoboxed into a Boolean here and unboxed again by the cast in
        // fillStatement.
        parameters.add(new Parameter(parameterIndex, "boolean", x));
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException {
        statement.setByte(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "byte", x));
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException {
        statement.setShort(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "short", x));
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException {
        statement.setInt(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "int", x));
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException {
        statement.setLong(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "long", x));
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException {
        statement.setFloat(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "float", x));
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException {
        statement.setDouble(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "double", x));
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        statement.setBigDecimal(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "bigDecimal", x));
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException {
        statement.setString(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "string", x));
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        statement.setBytes(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "bytes", x));
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException {
        statement.setDate(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "date", x));
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException {
        statement.setTime(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "time", x));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        statement.setTimestamp(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "timestamp", x));
    }

    /**
     * A stream can only be read once, so it is buffered in CacheData first. One input stream from
     * it goes to the wrapped statement and the buffer is stored for replay. Read failures surface as
     * SQLException.
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            CacheData cacheData = new CacheData(x);
            statement.setAsciiStream(parameterIndex, cacheData.getInputStream(), length);
            // The CacheData buffer, not the caller's stream, is stored, since the caller's stream
            // has already been drained. The -1 marks "no SQL type" so that the length constructor
            // can be used.
            parameters.add(new Parameter(parameterIndex, "asciiStream", cacheData, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }

    }

    @Override
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            CacheData cacheData = new CacheData(x);
            statement.setUnicodeStream(parameterIndex, cacheData.getInputStream(), length);
            // Replays cast this length back to int for setUnicodeStream.
            parameters.add(new Parameter(parameterIndex, "unicodeStream", cacheData, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            CacheData cacheData = new CacheData(x);
            // A length of 0 here replays through the setBinaryStream overload that takes no
            // length.
            statement.setBinaryStream(parameterIndex, cacheData.getInputStream(), length);
            parameters.add(new Parameter(parameterIndex, "binaryStream", cacheData, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void clearParameters() throws SQLException {
        statement.clearParameters();
        parameters.clear();
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        statement.setObject(parameterIndex, x, targetSqlType);
        // With this overload, length stays -1, so fillStatement uses the typed form whenever
        // targetSqlType is above 0.
        parameters.add(new Parameter(parameterIndex, "object", x, targetSqlType));
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException {
        statement.setObject(parameterIndex, x);
        // Both sqlType and length stay -1, which routes the replay to the untyped setObject.
        parameters.add(new Parameter(parameterIndex, "object", x));
    }

    @Override
    public boolean execute() throws SQLException {
        // The returned flag reports whether the wrapped statement produced a result set. Any
        // result of the replayed execute is discarded.
        boolean ret = statement.execute();
        final List<Parameter> snapshot = new ArrayList<>(parameters);
        Jobs.run(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                PreparedStatement statement = null;
                try {
                    connection = DefaultConnection.getConnection(pool);
                    statement = connection.prepareStatement(sql);
                    fillStatement(statement, snapshot);
                    statement.execute();
                } catch (Throwable ex) {
                    // failures of the repeated execution are ignored
                } finally {
                    IOUtils.close(statement, connection);
                }
            }
        });
        return ret;
    }

    @Override
    public void addBatch() throws SQLException {
        // Only the wrapped statement gets the batch entry; the parameters list is not changed.
        statement.addBatch();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        try {
            // The reader is read fully into memory. The wrapped statement gets a reader over the
            // array, and the array itself is stored, so later replays read the same characters.
            char[] chars = IOUtils.readerToChar(reader);
            statement.setCharacterStream(parameterIndex, new CharArrayReader(chars), length);
            parameters.add(new Parameter(parameterIndex, "characterStream", chars, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException {
        statement.setRef(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        statement.setBlob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException {
        statement.setClob(parameterIndex, x);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException {
        statement.setArray(parameterIndex, x);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return statement.getMetaData();
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        statement.setDate(parameterIndex, x, cal);
        // The calendar is kept so the replay applies the same calendar conversion.
        parameters.add(new Parameter(parameterIndex, "date", x, cal));
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        statement.setTime(parameterIndex, x, cal);
        parameters.add(new Parameter(parameterIndex, "time", x, cal));
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        statement.setTimestamp(parameterIndex, x, cal);
        parameters.add(new Parameter(parameterIndex, "timestamp", x, cal));
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        statement.setNull(parameterIndex, sqlType, typeName);
        // The type name goes in the value slot, which the "null" branch of fillStatement reads
        // back as a String.
        parameters.add(new Parameter(parameterIndex, "null", typeName, sqlType));
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        statement.setURL(parameterIndex, x);
        parameters.add(new Parameter(parameterIndex, "url", x));
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return statement.getParameterMetaData();
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        statement.setRowId(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        statement.setNString(parameterIndex, value);
        // Stored under its own tag so the replay calls setNString rather than setString.
        parameters.add(new Parameter(parameterIndex, "nstring", value));
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            // The length is kept as a long, and a value above 0 picks the replay overload that
            // takes a length.
            char[] chars = IOUtils.readerToChar(value);
            statement.setNCharacterStream(parameterIndex, new CharArrayReader(chars), length);
            parameters.add(new Parameter(parameterIndex, "nCharacterStream", chars, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        statement.setNClob(parameterIndex, value);
    }

    @Override
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        statement.setClob(parameterIndex, reader, length);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        statement.setBlob(parameterIndex, inputStream, length);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        statement.setNClob(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        statement.setSQLXML(parameterIndex, xmlObject);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
        // The int scaleOrLength widens into the long length slot. It is cast back to int when
        // replayed.
        parameters.add(new Parameter(parameterIndex, "object", x, targetSqlType, scaleOrLength));
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            CacheData cacheData = new CacheData(x);
            statement.setAsciiStream(parameterIndex, cacheData.getInputStream(), length);
            // Same buffering as the int-length variant. Here the length arrives as a long and is
            // stored unchanged.
            parameters.add(new Parameter(parameterIndex, "asciiStream", cacheData, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            CacheData cacheData = new CacheData(x);
            // The caller's stream is read once into CacheData. From then on, only streams taken
            // from the buffer are used.
            statement.setBinaryStream(parameterIndex, cacheData.getInputStream(), length);
            parameters.add(new Parameter(parameterIndex, "binaryStream", cacheData, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            // Reading the whole reader can fail with IOException, which reaches the caller as an
            // SQLException with the IOException as its cause.
            char[] chars = IOUtils.readerToChar(reader);
            statement.setCharacterStream(parameterIndex, new CharArrayReader(chars), length);
            parameters.add(new Parameter(parameterIndex, "characterStream", chars, -1, length));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            CacheData cacheData = new CacheData(x);
            statement.setAsciiStream(parameterIndex, cacheData.getInputStream());
            // This constructor leaves length at -1, so the replay uses the setAsciiStream overload
            // without a length.
            parameters.add(new Parameter(parameterIndex, "asciiStream", cacheData));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        throw new AbstractMethodError();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            // Without a length, the wrapped statement and each replay read until the end of the
            // char array.
            char[] chars = IOUtils.readerToChar(reader);
            statement.setCharacterStream(parameterIndex, new CharArrayReader(chars));
            parameters.add(new Parameter(parameterIndex, "characterStream", chars));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            // Recorded under the "nCharacterStream" tag, with length left at -1, so replays call
            // the setNCharacterStream overload without a length.
            char[] chars = IOUtils.readerToChar(value);
            statement.setNCharacterStream(parameterIndex, new CharArrayReader(chars));
            parameters.add(new Parameter(parameterIndex, "nCharacterStream", chars));
        } catch (IOException ex) {
            throw new SQLException(ex);
        }
    }

    @Override
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        statement.setClob(parameterIndex, reader);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        statement.setBlob(parameterIndex, inputStream);
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        statement.setNClob(parameterIndex, reader);
    }
}
