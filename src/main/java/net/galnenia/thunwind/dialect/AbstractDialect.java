/*
 * Implements the database-neutral part of a dialect: turning Java values into statement parameters
 * and JDBC results back into Java values, building insert, update, limit, case, join and DDL
 * statements, and reading tables, keys, indexes and procedures from DatabaseMetaData. Native
 * functions and system values are kept in maps keyed by lower-cased name and filled from
 * constructors, the base constructor first and a subclass's after it. insert leaves the generated
 * keys in a thread-local that a later getIdentity on the same thread reads, so the two calls must
 * run in that order on one thread. The keyword set is built from connection metadata once and then
 * cached in a volatile field. The DDL builders return lists whose first entry is the main
 * statement, followed by any extra statements the builders produce.
 */
package net.galnenia.thunwind.dialect;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import net.galnenia.commons.util.BaseValue;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.commons.util.Null;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.ConnectionProvider;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceSQLException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.SysValue;
import net.galnenia.thunwind.fulltext.QueryOperator;
import net.galnenia.thunwind.fulltext.StringExpression;
import net.galnenia.thunwind.fulltext.TextQueryExpression;
import net.galnenia.thunwind.fulltext.TextQueryOperation;
import net.galnenia.thunwind.fulltext.WordExpression;
import net.galnenia.thunwind.meta.CascadeType;
import net.galnenia.thunwind.meta.CheckConstraint;
import net.galnenia.thunwind.meta.ColumnInfo;
import net.galnenia.thunwind.meta.ColumnsConstraint;
import net.galnenia.thunwind.meta.Constraint;
import net.galnenia.thunwind.meta.ForeignKeyConstraint;
import net.galnenia.thunwind.meta.IndexInfo;
import net.galnenia.thunwind.meta.ObjectType;
import net.galnenia.thunwind.meta.PartitionByInfo;
import net.galnenia.thunwind.meta.PrimaryKeyConstraint;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.meta.UniqueConstraint;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.NativeFunction;
import net.galnenia.thunwind.util.ProcedureMeta;
import net.galnenia.thunwind.util.SelectSqlStruct;
import net.galnenia.thunwind.util.UpdateStruct;

/**
 * Base of the dialects: value binding and reading, insert and update, and the schema work
 * (table information, DDL) done with JDBC metadata and standard SQL. Subclasses register their
 * native functions and system values in their constructor and override what their database
 * does differently.
 */
public abstract class AbstractDialect implements Dialect {

    /**
     * addday for databases where adding a number to a date adds days.
     */
    public static final NativeFunction ADDDAY = parameters -> "(" + parameters[0] + "+" + parameters[1] + ")";

    /**
     * datediff for databases where subtracting dates gives days.
     */
    public static final NativeFunction DATEDIFF = parameters -> "(" + parameters[0] + "-" + parameters[1] + ")";

    /**
     * log(base, x) for databases whose log is the natural logarithm.
     */
    public static final NativeFunction LOG = parameters -> parameters.length == 1 ? "log(" + parameters[0] + ")"
            : "log(" + parameters[1] + ")/log(" + parameters[0] + ")";

    /**
     * concat for databases that join strings with "+".
     */
    public static final NativeFunction CONCAT = parameters -> StringUtils.concat(parameters, "+");

    /**
     * A function that is always the same SQL, whatever its parameters.
     */
    public static class ConstNativeFunction implements NativeFunction {
        /**
         * The SQL text handed back unchanged by createSql.
         */
        private final String sql;

        public ConstNativeFunction(String sql) {
            this.sql = sql;
        }

        @Override
        public String createSql(String... parameters) {
            // The parameters are ignored, so a function built from "current_date" yields
            // "current_date" for any call and any number of arguments.
            return sql;
        }
    }

    /**
     * The generated keys of the last insert of the thread, by column label; read by getIdentity.
     */
    private static final ThreadLocal<Map<String, Object>> GENERATED_KEYS = new ThreadLocal<>();

    /**
     * Functions by lower-cased name; written through addNativeFunction and read by
     * getNativeFunction and getIdentity.
     */
    private final Map<String, NativeFunction> nativeFunctions = new HashMap<>();
    /**
     * SQL text of system values by lower-cased name; appendValue writes these directly into insert
     * and update statements.
     */
    private final Map<String, String> sysValues = new HashMap<>();
    /**
     * Lower-cased keywords, null until isKeyWord has built them with a connection at hand;
     * volatile so that a set stored by one thread is seen by the others.
     */
    private volatile Set<String> keywords;

    /**
     * Registers the functions whose SQL is the same on most databases; subclasses override them.
     */
    protected AbstractDialect() {
        // isempty(x) becomes "(x is null or x='')", so an empty string and null are treated alike;
        // notempty is its negation.
        addNativeFunction("isempty", parameters -> "(" + parameters[0] + " is null or " + parameters[0] + "='')");
        addNativeFunction("notempty", parameters -> "(" + parameters[0] + " is not null and " + parameters[0] + "<>'')");
    }

    /**
     * The class name without "Dialect", lower-cased, e.g. "postgresql".
     */
    @Override
    public String getName() {
        String name = getClass().getSimpleName();
        if (name.endsWith("Dialect")) {
            // 7 is the length of "Dialect"; e.g. a class named PostgreSQLDialect gives
            // "PostgreSQL" and then "postgresql". A class name without that suffix is only
            // lower-cased.
            name = name.substring(0, name.length() - 7);
        }
        return name.toLowerCase();
    }

    // ---------------------------------------------------------------- native functions and system values

    protected void setSysValue(String name, String value) {
        // Lower-cased here and in getSysValue, so lookups match whatever case the caller uses.
        sysValues.put(name.toLowerCase(), value);
    }

    @Override
    public String getSysValue(String name) {
        return sysValues.get(name.toLowerCase());
    }

    protected void addNativeFunction(String name, NativeFunction function) {
        // A later registration under the same name replaces the earlier one; since the base
        // constructor runs before a subclass constructor, a subclass can replace isempty and
        // notempty.
        nativeFunctions.put(name.toLowerCase(), function);
    }

    /**
     * The function is the native function of the other name with the same parameters.
     */
    protected void addNativeFunction(String name, String nativeName) {
        addNativeFunction(name, new BaseNativeFunction(nativeName));
    }

    /**
     * The function is the native function of the other name with the parameters at the given
     * positions, e.g. (1, 0, 2) swaps the first two.
     */
    protected void addNativeFunction(String name, String nativeName, int... parameterPositions) {
        addNativeFunction(name, new BaseNativeFunction(nativeName, parameterPositions));
    }

    /**
     * The registered function of the name (ignoring case); without one, the function of the same
     * name with the same parameters.
     */
    @Override
    public NativeFunction getNativeFunction(String name) {
        NativeFunction function = nativeFunctions.get(name.toLowerCase());
        // Fallback for unregistered names: a BaseNativeFunction carrying the name exactly as the
        // caller gave it, not lower-cased.
        return function == null ? new BaseNativeFunction(name) : function;
    }

    // ---------------------------------------------------------------- statement values

    @Override
    public void fillStatement(PreparedStatement stmt, int index, Object value, PersistenceManager manager) throws PersistenceException {
        // The manager acts first: encodeValue may replace the value, then a converter of the
        // manager may bind it itself, in which case nothing else is done here.
        try {
            if (manager != null) {
                value = manager.encodeValue(value);
                if (manager.fillStatementWithConverter(stmt, index, value)) {
                    return;
                }
            }
            // SysValue.isNull is true for null and for typed null markers, so setNull can still
            // pick a SQL type from the marker's class.
            if (SysValue.isNull(value)) {
                setNull(stmt, index, value);
            } else if (value instanceof String) {
                stmt.setString(index, (String) value);
            } else if (value instanceof Integer) {
                stmt.setInt(index, (Integer) value);
            } else if (value instanceof Long) {
                stmt.setLong(index, (Long) value);
            } else if (value instanceof Short) {
                stmt.setShort(index, (Short) value);
            } else if (value instanceof Byte) {
                stmt.setByte(index, (Byte) value);
            } else if (value instanceof Double) {
                stmt.setDouble(index, (Double) value);
            } else if (value instanceof Float) {
                stmt.setFloat(index, (Float) value);
            } else if (value instanceof BigDecimal) {
                stmt.setBigDecimal(index, (BigDecimal) value);
            } else if (value instanceof BigInteger) {
                // BigInteger has no JDBC setter of its own; it is bound as a BigDecimal with scale
                // 0.
                stmt.setBigDecimal(index, new BigDecimal((BigInteger) value));
            } else if (value instanceof Boolean) {
                stmt.setBoolean(index, (Boolean) value);
            } else if (value instanceof Character) {
                // A Character is bound as a one-character string.
                stmt.setString(index, value.toString());
            } else if (value instanceof Timestamp) {
                stmt.setTimestamp(index, (Timestamp) value);
            } else if (value instanceof java.sql.Date) {
                stmt.setDate(index, (java.sql.Date) value);
            } else if (value instanceof Time) {
                stmt.setTime(index, (Time) value);
            } else if (value instanceof java.util.Date) {
                // Timestamp, java.sql.Date and Time are tested above because they extend
                // java.util.Date; any other Date is bound as a timestamp so the time of day is
                // kept.
                stmt.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
            } else if (value instanceof Calendar) {
                stmt.setTimestamp(index, new Timestamp(((Calendar) value).getTimeInMillis()));
            } else if (value instanceof byte[]) {
                stmt.setBytes(index, (byte[]) value);
            } else if (value instanceof char[]) {
                stmt.setString(index, new String((char[]) value));
            } else if (value instanceof InputStream) {
                // The stream is read fully into memory and bound as bytes.
                stmt.setBytes(index, IOUtils.streamToBytes((InputStream) value));
            } else if (value instanceof Inputable) {
                stmt.setBytes(index, ((Inputable) value).getBytes());
            } else if (value instanceof Enum) {
                Enum e = (Enum) value;
                // An enum is bound through its stored value: DataConvert.valueOf without a
                // manager, otherwise the Enumerated mapping of its declaring class; the recursive
                // call means that value goes through encoding and the converters again.
                fillStatement(stmt, index, manager == null ? DataConvert.valueOf(e) : manager.getEnumerated(e.getDeclaringClass()).getValue(e),
                        manager);
            } else if (value instanceof Enum[] || value instanceof EnumSet) {
                // Enum arrays and EnumSets are stored as a long bit mask of ordinals, e.g.
                // constants with ordinals 0 and 3 give 1 | 8 = 9; toValue reads the mask back.
                long bits = 0;
                for (Object e : value instanceof EnumSet ? ((EnumSet) value).toArray() : (Object[]) value) {
                    bits |= 1L << ((Enum) e).ordinal();
                }
                stmt.setLong(index, bits);
            } else if (value instanceof BaseValue) {
                fillStatement(stmt, index, ((BaseValue) value).valueOf(), manager);
            } else {
                // Fallback: DataConvert.valueOf may map the value to another form; a different
                // object is bound through a recursive call, while an unchanged one goes to
                // setObject, which also ends the recursion.
                Object v = DataConvert.valueOf(value);
                if (v != value) {
                    fillStatement(stmt, index, v, manager);
                } else {
                    stmt.setObject(index, value);
                }
            }
        } catch (PersistenceException ex) {
            // PersistenceExceptions from the manager or from recursive calls pass through as they
            // are; any other exception is wrapped with the index and value in its message.
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException("fill statement failed,index:" + index + ",value:" + value, ex);
        }
    }

    /**
     * Binds SQL NULL, with the type of a typed null marker; a plain null takes the type the
     * driver reports for the parameter when it refuses an untyped one.
     */
    private static void setNull(PreparedStatement stmt, int index, Object value) throws SQLException {
        // The SQL type is chosen from the class of the typed null marker; the order matters
        // because Timestamp and Time must be tested before java.util.Date.
        int type;
        if (value instanceof String) {
            type = Types.VARCHAR;
        } else if (value instanceof Character) {
            type = Types.CHAR;
        } else if (value instanceof Integer) {
            type = Types.INTEGER;
        } else if (value instanceof Long) {
            type = Types.BIGINT;
        } else if (value instanceof Short) {
            type = Types.SMALLINT;
        } else if (value instanceof Byte) {
            type = Types.TINYINT;
        } else if (value instanceof Double) {
            type = Types.DOUBLE;
        } else if (value instanceof Float) {
            type = Types.REAL;
        } else if (value instanceof Boolean) {
            type = Types.BOOLEAN;
        } else if (value instanceof Timestamp) {
            type = Types.TIMESTAMP;
        } else if (value instanceof Time) {
            type = Types.TIME;
        } else if (value instanceof java.util.Date) {
            // Any other Date, including java.sql.Date, is sent as DATE.
            type = Types.DATE;
        } else if (value instanceof byte[] || value instanceof InputStream) {
            type = Types.LONGVARBINARY;
        } else if (value instanceof char[]) {
            type = Types.LONGVARCHAR;
        } else {
            // An untyped null is first bound with Types.NULL; a driver that refuses that is asked
            // for the parameter's declared type through the parameter metadata.
            try {
                stmt.setNull(index, Types.NULL);
                return;
            } catch (SQLException ex) {
                type = stmt.getParameterMetaData().getParameterType(index);
            }
        }
        stmt.setNull(index, type);
    }

    @Override
    public void fillStatement(PreparedStatement stmt, PersistenceManager manager, Object... parameters) throws PersistenceException {
        // Array elements bind to positions 1 to n in order.
        for (int i = 0; i < parameters.length; i++) {
            fillStatement(stmt, i + 1, parameters[i], manager);
        }
    }

    @Override
    public void fillStatement(PreparedStatement stmt, List<Object> parameters, PersistenceManager manager) throws PersistenceException {
        // Pre-increment makes the first list element position 1.
        int index = 0;
        for (Object parameter : parameters) {
            fillStatement(stmt, ++index, parameter, manager);
        }
    }

    /**
     * Reads the column as the type; the manager's converters come first and its value encoders
     * decode the result.
     */
    @Override
    public Object getValue(ResultSet rs, int index, Type type, PersistenceManager manager) throws PersistenceException {
        // A null type is read as Object.
        Class<?> c = type == null ? Object.class : BeanUtils.toClass(type);
        if (manager != null) {
            try {
                // A null from the converter means the converter did not handle the type, so the
                // normal reading below runs; a converter therefore cannot hand back null itself.
                Object value = manager.getValueWithConverter(rs, index, c);
                if (value != null) {
                    return value;
                }
            } catch (SQLException ex) {
                throw new PersistenceException("get value from resultset failed,index:" + index + ",datatype:" + type, ex);
            }
        }
        Object value = getValue0(rs, index, type == null ? Object.class : type, manager);
        // decodeValue applies only to values read here, not to values returned by a converter
        // above.
        return manager == null ? value : manager.decodeValue(value);
    }

    /**
     * Reads the column as the type with the typed getters of the result set. SQL NULL gives null,
     * or the default value of a primitive type.
     */
    protected Object getValue0(ResultSet rs, int index, Type type, PersistenceManager manager) throws PersistenceException {
        // Each branch picks the typed getter matching the target class; the class comes from
        // BeanUtils.toClass, so a generic type such as EnumSet<Color> is matched by its raw class.
        Class<?> c = BeanUtils.toClass(type);
        try {
            Object value;
            if (c == String.class) {
                value = rs.getString(index);
            } else if (c == int.class || c == Integer.class) {
                // The primitive getters return 0 or false for SQL NULL; the wasNull test below
                // turns that into null before toValue decides what the target type gets.
                value = rs.getInt(index);
            } else if (c == long.class || c == Long.class) {
                value = rs.getLong(index);
            } else if (c == short.class || c == Short.class) {
                value = rs.getShort(index);
            } else if (c == byte.class || c == Byte.class) {
                value = rs.getByte(index);
            } else if (c == double.class || c == Double.class) {
                value = rs.getDouble(index);
            } else if (c == float.class || c == Float.class) {
                value = rs.getFloat(index);
            } else if (c == boolean.class || c == Boolean.class) {
                value = rs.getBoolean(index);
            } else if (c == BigDecimal.class) {
                value = rs.getBigDecimal(index);
            } else if (c == Timestamp.class) {
                value = rs.getTimestamp(index);
            } else if (c == java.sql.Date.class) {
                value = rs.getDate(index);
            } else if (c == Time.class) {
                value = rs.getTime(index);
            } else if (c == byte[].class || c == InputStream.class || c == Inputable.class) {
                value = rs.getBytes(index);
            } else if (c == char[].class || c == char.class || c == Character.class) {
                value = rs.getString(index);
            } else if (c.isEnum() && manager != null) {
                Enumerated enumerated = manager.getEnumerated((Class) c);
                value = getValue0(rs, index, enumerated.getValueType(), manager);
                // Returns directly because the recursive call already did the null test and the
                // conversion; a SQL NULL gives a null enum.
                return value == null ? null : enumerated.getEnumValue(value);
            } else if (c.isArray() && c.getComponentType().isEnum() || c == EnumSet.class) {
                // Enum arrays and EnumSets are read as the long bit mask that fillStatement
                // writes.
                value = rs.getLong(index);
            } else if (java.util.Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)) {
                // Other Date and Calendar types are read as timestamps and converted to the target
                // by toValue.
                value = rs.getTimestamp(index);
            } else {
                value = rs.getObject(index);
            }
            // wasNull refers to the last getter called on the result set, so it has to follow the
            // read directly.
            if (rs.wasNull()) {
                value = null;
            }
            return toValue(value, c, type, manager);
        } catch (PersistenceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException("get value from resultset failed,index:" + index + ",datatype:" + type, ex);
        }
    }

    @Override
    public Object getValue(CallableStatement stmt, int index, Type type, PersistenceManager manager) throws PersistenceException {
        Class<?> c = type == null ? Object.class : BeanUtils.toClass(type);
        try {
            if (manager != null) {
                Object value = manager.getValueWithConverter(stmt, index, c);
                if (value != null) {
                    return value;
                }
            }
            // A callable statement is read with getObject, not with typed getters; conversion to
            // the target is left to toValue.
            Object value = stmt.getObject(index);
            // For enums the raw value is first passed through toValue with an Object target, which
            // reads LOBs out, and then mapped by the class's Enumerated; decodeValue is not
            // applied on this path.
            if (c.isEnum() && manager != null && value != null) {
                return manager.getEnumerated((Class) c).getEnumValue(toValue(value, Object.class, Object.class, manager));
            }
            value = toValue(value, c, type == null ? Object.class : type, manager);
            return manager == null ? value : manager.decodeValue(value);
        } catch (PersistenceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException("get value from callablestatement failed,index:" + index + ",datatype:" + type, ex);
        }
    }

    /**
     * Converts a value read from JDBC to the type: LOBs are read out, enum arrays and enum sets are
     * taken from a bit set of the constants' ordinals, other values go through DataConvert.
     */
    @SuppressWarnings("unchecked")
    private static Object toValue(Object value, Class<?> c, Type type, PersistenceManager manager) throws Exception {
        // LOBs are read out first so the rest of the method only sees strings, byte arrays or
        // plain values; the Clob is read in 4096-character chunks until read returns -1.
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            try (Reader reader = clob.getCharacterStream()) {
                StringBuilder buffer = new StringBuilder();
                char[] chars = new char[4096];
                int n;
                while ((n = reader.read(chars)) >= 0) {
                    buffer.append(chars, 0, n);
                }
                value = buffer.toString();
            }
        } else if (value instanceof Blob) {
            Blob blob = (Blob) value;
            // Positions in a Blob start at 1, so this reads the whole content.
            value = blob.getBytes(1, (int) blob.length());
        }
        // A null goes to DataConvert.convertType with the target class, which getValue0 relies on
        // for primitive defaults.
        if (value == null) {
            return DataConvert.convertType(c, null);
        }
        // && binds tighter than ||: values for Object and ResultSet targets, and values already of
        // the target class, come back unchanged, except when the target is exactly java.util.Date,
        // because a Timestamp is also a java.util.Date.
        if (c == Object.class || c == ResultSet.class || c.isInstance(value) && c != java.util.Date.class) {
            return value;
        }
        if (c == java.util.Date.class && value instanceof java.util.Date) {
            // e.g. a Timestamp read for a java.util.Date field becomes a plain java.util.Date with
            // the same milliseconds.
            return new java.util.Date(((java.util.Date) value).getTime());
        } else if (c == InputStream.class) {
            // The cast relies on getValue0 having read InputStream and Inputable targets with
            // getBytes.
            return new ByteArrayInputStream((byte[]) value);
        } else if (c == Inputable.class) {
            return new Inputable.ByteInput((byte[]) value);
        } else if (c == char[].class) {
            return value.toString().toCharArray();
        } else if ((c == char.class || c == Character.class) && value instanceof String) {
            String s = (String) value;
            // An empty string gives what DataConvert makes of null for the target; otherwise the
            // first character is kept, e.g. "Yes" gives 'Y'.
            return s.isEmpty() ? DataConvert.convertType(c, null) : s.charAt(0);
        } else if (c.isArray() && c.getComponentType().isEnum() || c == EnumSet.class) {
            // The enum class comes from the array's component type, or for an EnumSet from the
            // generic element type passed in type, e.g. EnumSet<Color> gives Color.
            Class enumType = c.isArray() ? c.getComponentType() : BeanUtils.toClass(BeanUtils.getCollectionElementType(type));
            long bits = ((Number) value).longValue();
            List<Enum> list = new ArrayList<>();
            for (Enum e : DataConvert.getEnumValues(enumType)) {
                // Reverses fillStatement's mask: a mask of 9 selects the constants with ordinals 0
                // and 3, in declaration order.
                if ((bits & (1L << e.ordinal())) != 0) {
                    list.add(e);
                }
            }
            if (c == EnumSet.class) {
                EnumSet set = EnumSet.noneOf(enumType);
                set.addAll(list);
                return set;
            }
            // The array is created with the enum class as component type so it can be cast to the
            // declared array type, e.g. Color[].
            return list.toArray((Object[]) java.lang.reflect.Array.newInstance(enumType, list.size()));
        }
        return DataConvert.convertType(c, value);
    }

    @Override
    public Class getColumnClass(ResultSetMetaData meta, int column) throws PersistenceException {
        try {
            return getColumnClass(meta.getColumnType(column), meta.getPrecision(column), meta.getScale(column));
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public Class getColumnClass(int type, int precision, int scale) {
        // Maps a JDBC type code to the Java class used to read it; precision and scale only matter
        // for DECIMAL and NUMERIC.
        switch (type) {
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.TINYINT:
            case Types.SMALLINT:
                return Short.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Exact numbers with scale 0 and a known precision are sized by digit count: 1 to
                // 9 digits give Integer, 10 to 18 Long, 19 and more BigDecimal, e.g. NUMERIC(12,0)
                // gives Long; other scales and a precision of 0 give Double.
                if (scale == 0 && precision > 0) {
                    return precision < 10 ? Integer.class : precision < 19 ? Long.class : BigDecimal.class;
                }
                return Double.class;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return String.class;
            case Types.DATE:
                return java.sql.Date.class;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return Time.class;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Timestamp.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class;
            // Unknown codes give Object, which getValue0 reads with getObject.
            default:
                return Object.class;
        }
    }

    /**
     * The type to register an out parameter of the OTHER type (a cursor) with.
     */
    protected int getOtherColumnType(int columnType) {
        // The base returns the code unchanged; getProcedureMeta stores what this returns as the
        // parameter's data type.
        return columnType;
    }

    // ---------------------------------------------------------------- queries

    /**
     * The first column of the first row of the query as the type; without a row null, or the
     * default value of a primitive type.
     */
    protected <T> T getValueWithSql(String sql, Class<T> type, Connection connection, Object... args) throws PersistenceException {
        // No manager, so neither converters nor value encoding nor enum mapping apply to the
        // parameters or the result.
        return queryValue(sql, type, connection, null, args);
    }

    protected <T> T getValueWithSql(String sql, Class<T> type, Session session, Object... args) throws PersistenceException {
        // The session's manager is used, so its converters and encoders apply.
        return queryValue(sql, type, session.getConnection(), session.getManager(), args);
    }

    @SuppressWarnings("unchecked")
    private <T> T queryValue(String sql, Class<T> type, Connection connection, PersistenceManager manager, Object[] args)
            throws PersistenceException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = connection.prepareStatement(sql);
            fillStatement(stmt, manager, args);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first row is read; any further rows are ignored.
                return (T) getValue(rs, 1, type, manager);
            }
            // No row: what DataConvert.convertType makes of null for the type.
            return DataConvert.convertType(type, null);
        } catch (SQLException ex) {
            throw new PersistenceSQLException(sql, ex);
        } finally {
            // Result set and statement are closed on success and on failure alike.
            IOUtils.close(rs, stmt);
        }
    }

    private static void execute(Connection connection, String sql) throws PersistenceException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            // executeUpdate runs the DDL and update statements of this class; the statement is
            // closed afterwards whatever happens.
            stmt.executeUpdate(sql);
        } catch (SQLException ex) {
            throw new PersistenceSQLException(sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
    }

    private static void execute(Connection connection, List<String> sqls) throws PersistenceException {
        // Statements run in list order and the loop stops at the first failure; the ones before it
        // stay executed, as nothing here rolls them back.
        for (String sql : sqls) {
            execute(connection, sql);
        }
    }

    @Override
    public String getValueSql(String sql) {
        // e.g. "1" gives "select 1"; the expression is selected without a from clause.
        return "select " + sql;
    }

    /**
     * A query of one row whose first column is 1 when the rows of "from ... where ..." exist and 0
     * otherwise.
     */
    @Override
    public String getExistsSql(String sql) {
        // e.g. "from t where a=1" gives "select case when exists(select 1 from t where a=1) then 1
        // else 0 end".
        return getValueSql("case when exists(select 1 " + sql + ") then 1 else 0 end");
    }

    /**
     * Inserts the row. Database values (such as sysdate) and nulls are written into the SQL, the
     * other values are bound. When the struct asks for a transaction (a key generated by the
     * database) the generated keys are kept for getIdentity.
     */
    @Override
    public void insert(UpdateStruct struct, Session session) throws PersistenceException {
        PersistenceManager manager = session.getManager();
        Connection connection = session.getConnection();
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        List<Object> parameters = new ArrayList<>();
        List<KeyValue<Object>> items = new ArrayList<>();
        // Key columns come first, then the other columns, each in the order the struct lists them.
        if (struct.getKeys() != null) {
            items.addAll(struct.getKeys());
        }
        if (struct.getColumns() != null) {
            items.addAll(struct.getColumns());
        }
        for (KeyValue<Object> item : items) {
            if (columns.length() > 0) {
                columns.append(",");
                values.append(",");
            }
            columns.append(warpKeyWord(item.getKey(), manager, connection));
            // appendValue writes either literal SQL or a "?" and records its parameter, so the
            // parameter list stays in step with the placeholders.
            appendValue(values, item.getValue(), parameters);
        }
        String table = warpKeyWord(struct.getTableName(), manager, connection);
        // With no columns at all the statement is "insert into t default values".
        String sql = items.isEmpty() ? "insert into " + table + " default values"
                : "insert into " + table + "(" + columns + ") values(" + values + ")";
        // Generated keys are requested only when the struct asks for them and the dialect reports
        // identity support.
        boolean generated = struct.isTransaction() && isSupportIdentity();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = generated ? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : connection.prepareStatement(sql);
            fillStatement(stmt, parameters, manager);
            stmt.executeUpdate();
            // Keys of any earlier insert are dropped once this insert has executed, so after an
            // insert without generated keys getIdentity uses its fallbacks instead of older keys.
            GENERATED_KEYS.remove();
            if (generated) {
                rs = stmt.getGeneratedKeys();
                if (rs != null && rs.next()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    Map<String, Object> keys = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // Keys are stored by column label in the driver's column order, which the
                        // LinkedHashMap keeps.
                        keys.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    GENERATED_KEYS.set(keys);
                }
            }
        } catch (SQLException ex) {
            throw new PersistenceSQLException(sql, ex);
        } finally {
            IOUtils.close(rs, stmt);
        }
    }

    @Override
    public void update(UpdateStruct struct, Session session) throws PersistenceException {
        // Without columns no statement is built or executed.
        if (struct.getColumns() == null) {
            return;
        }
        PersistenceManager manager = session.getManager();
        Connection connection = session.getConnection();
        List<Object> parameters = new ArrayList<>();
        StringBuilder buffer = new StringBuilder("update ").append(warpKeyWord(struct.getTableName(), manager, connection)).append(" set ");
        boolean first = true;
        for (KeyValue<Object> column : struct.getColumns()) {
            if (first) {
                first = false;
            } else {
                buffer.append(",");
            }
            buffer.append(warpKeyWord(column.getKey(), manager, connection)).append("=");
            // Set values are collected before the key values, matching the order of the
            // placeholders in the SQL.
            appendValue(buffer, column.getValue(), parameters);
        }
        // Without keys the statement has no where clause and applies to every row of the table.
        if (struct.getKeys() != null) {
            buffer.append(" where ");
            first = true;
            for (KeyValue<Object> key : struct.getKeys()) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(" and ");
                }
                // Key values are always bound as parameters; only set values go through
                // appendValue.
                buffer.append(warpKeyWord(key.getKey(), manager, connection)).append("=?");
                parameters.add(key.getValue());
            }
        }
        String sql = buffer.toString();
        PreparedStatement stmt = null;
        try {
            stmt = connection.prepareStatement(sql);
            fillStatement(stmt, parameters, manager);
            stmt.executeUpdate();
        } catch (SQLException ex) {
            throw new PersistenceSQLException(sql, ex);
        } finally {
            IOUtils.close(stmt);
        }
    }

    private void appendValue(StringBuilder buffer, Object value, List<Object> parameters) {
        // A database value is written as its registered system value SQL, or as its own name when
        // none is registered.
        if (value instanceof SysValue.DatabaseValue) {
            String name = ((SysValue.DatabaseValue) value).getName();
            String sysValue = getSysValue(name);
            buffer.append(sysValue == null ? name : sysValue);
        } else if (SysValue.isNull(value)) {
            buffer.append("null");
        } else {
            buffer.append("?");
            parameters.add(value);
        }
    }

    @Override
    public boolean isSupportLimit() {
        return true;
    }

    @Override
    public String createLimitSql(String sql, int start, int limit) {
        // A start of 0 passes null as the offset; the last string is the end row, e.g. start 20
        // and limit 10 give "20", "10" and "30".
        return createLimitSql(new SelectSqlStruct(sql), start > 0 ? Integer.toString(start) : null, Integer.toString(limit),
                Integer.toString(start + limit), false);
    }

    @Override
    public boolean isSupportScrollResult() {
        return true;
    }

    @Override
    public boolean isSupportRowLockSelectSql() {
        return true;
    }

    @Override
    public String createBooleanValueSql(String sql) {
        // Without boolean results a condition becomes a 1 or 0 value, e.g. "a>b" gives "case when
        // a>b then 1 else 0 end".
        return isSupportBooleanResult() ? sql : "case when " + sql + " then 1 else 0 end";
    }

    /**
     * "case [test] when ... then ... [else ...] end".
     */
    @Override
    public String createCaseSql(String test, List<KeyValue<String>> rows, String defaultValue) {
        // A null test gives a searched case, otherwise a simple case on the test, e.g. test "x",
        // row (1, 'a') and default 'z' give "case x when 1 then 'a' else 'z' end".
        StringBuilder buffer = new StringBuilder("case");
        if (test != null) {
            buffer.append(" ").append(test);
        }
        for (KeyValue<String> row : rows) {
            buffer.append(" when ").append(row.getKey()).append(" then ").append(row.getValue());
        }
        if (defaultValue != null) {
            buffer.append(" else ").append(defaultValue);
        }
        return buffer.append(" end").toString();
    }

    @Override
    public boolean isSupportJoin() {
        return true;
    }

    /**
     * Type 0 is a left join, 1 a right join and 2 a full join of the right source on the
     * condition.
     */
    @Override
    public String createOuterJoinSql(String left, String right, String condition, int type) throws PersistenceException {
        // Any type other than 0 and 1 gives a full join.
        String join = type == 0 ? " left join " : type == 1 ? " right join " : " full join ";
        return left + join + right + " on " + condition;
    }

    @Override
    public String getRealQueryOperator(net.galnenia.thunwind.util.QueryOperator operator) {
        // The operator's string form is written as the SQL operator.
        return operator.toString();
    }

    /**
     * Predicates (all, any...) are taken for subqueries (scope 0) but not for value lists.
     */
    @Override
    public boolean isSupportPredicate(String predicate, int domain) {
        return domain == 0;
    }

    /**
     * "update table [alias] set ... [where ...]".
     */
    @Override
    public String getUpdateSql(String tableName, String alias, String set, String where) throws PersistenceException {
        StringBuilder buffer = new StringBuilder("update ").append(tableName);
        if (alias != null) {
            buffer.append(" ").append(alias);
        }
        buffer.append(" set ").append(set);
        if (where != null) {
            buffer.append(" where ").append(where);
        }
        return buffer.toString();
    }

    /**
     * "delete from table [alias] [where ...]".
     */
    @Override
    public String getDeleteSql(String tableName, String alias, String where) throws PersistenceException {
        StringBuilder buffer = new StringBuilder("delete from ").append(tableName);
        if (alias != null) {
            buffer.append(" ").append(alias);
        }
        if (where != null) {
            buffer.append(" where ").append(where);
        }
        return buffer.toString();
    }

    // ---------------------------------------------------------------- database features

    @Override
    public boolean isSupportSchema() {
        return true;
    }

    @Override
    public boolean isSupportTransaction() {
        return true;
    }

    @Override
    public boolean isSupportBooleanResult() {
        return true;
    }

    @Override
    public boolean isSupportIdentity() {
        return true;
    }

    @Override
    public boolean isSupportSequence() {
        return false;
    }

    @Override
    public long getSequence(String catalog, String schema, String name, int incrementBy, int cache, Session session) throws PersistenceException {
        // Always throws: the base dialect has no sequences, in line with isSupportSequence
        // returning false.
        throw new PersistenceException(getName() + " does not support sequence");
    }

    @Override
    public int getDefaultTransactionLevel() {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public String getCatalog(Connection conn) throws PersistenceException {
        try {
            return conn.getCatalog();
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * The current schema of the connection; null when the driver cannot tell.
     */
    @Override
    public String getSchema(Connection conn) throws PersistenceException {
        try {
            // Drivers written before Connection.getSchema existed throw AbstractMethodError, which
            // is caught like the other failures.
            return conn.getSchema();
        } catch (SQLException | AbstractMethodError | UnsupportedOperationException ex) {
            return null;
        }
    }

    /**
     * Looks the object up in the JDBC metadata; triggers cannot be looked up this way and are
     * reported missing.
     */
    @Override
    public boolean isObjectExists(String catalog, String schema, String name, ObjectType type, Connection connection) throws PersistenceException {
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // A null catalog means the connection's current catalog; a given catalog is passed
            // without case adjustment.
            if (catalog == null) {
                catalog = getCatalog(connection);
            }
            // A given schema is case-adjusted; a missing one takes the current schema only when
            // the dialect supports schemas, otherwise null.
            schema = schema == null ? (isSupportSchema() ? getSchema(connection) : null) : toMetaName(meta, schema);
            name = toMetaName(meta, name);
            switch (type) {
                case table:
                    rs = meta.getTables(catalog, schema, name, new String[]{"TABLE"});
                    break;
                case view:
                    rs = meta.getTables(catalog, schema, name, new String[]{"VIEW"});
                    break;
                case sequence:
                    rs = meta.getTables(catalog, schema, name, new String[]{"SEQUENCE"});
                    break;
                case procedure:
                    rs = meta.getProcedures(catalog, schema, name);
                    break;
                case function:
                    rs = meta.getFunctions(catalog, schema, name);
                    break;
                default:
                    return false;
            }
            // The object exists when the metadata returns at least one row; the name is passed to
            // the metadata as a pattern.
            return rs.next();
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        } finally {
            IOUtils.close(rs);
        }
    }

    /**
     * The name in the case the database stores unquoted identifiers in.
     */
    private static String toMetaName(DatabaseMetaData meta, String name) throws SQLException {
        // e.g. "user" becomes "USER" on a database that stores unquoted identifiers in upper case;
        // with mixed-case storage the name is kept.
        if (meta.storesUpperCaseIdentifiers()) {
            return name.toUpperCase();
        } else if (meta.storesLowerCaseIdentifiers()) {
            return name.toLowerCase();
        }
        return name;
    }

    /**
     * Whether the metadata says the column is auto-incremented.
     */
    @Override
    public boolean isIdentity(String catalog, String schema, String tableName, String column, Connection connection) throws PersistenceException {
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = connection.getMetaData();
            rs = meta.getColumns(catalog == null ? getCatalog(connection) : catalog,
                    schema == null ? (isSupportSchema() ? getSchema(connection) : null) : toMetaName(meta, schema),
                    toMetaName(meta, tableName), toMetaName(meta, column));
            // Only the first matching row is checked; JDBC reports IS_AUTOINCREMENT as "YES", "NO"
            // or an empty string, and only "YES" counts.
            return rs.next() && "YES".equals(rs.getString("IS_AUTOINCREMENT"));
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        } finally {
            IOUtils.close(rs);
        }
    }

    @Override
    public boolean isIdentityDefined(String catalog, String schema, String tableName, String column, Connection connection) throws PersistenceException {
        // The base makes no difference between being an identity and having one defined.
        return isIdentity(catalog, schema, tableName, column, connection);
    }

    /**
     * Nothing to prepare: the column generates its values itself.
     */
    @Override
    public void initIdentity(String catalog, String schema, String tableName, String column, PersistenceManager manager) throws PersistenceException {
    }

    /**
     * The value the database generated for the column by the last insert of this thread. Without
     * generated keys the "identity" native function is asked, and without that the greatest value
     * of the column.
     */
    @Override
    public <T> T getIdentity(String catalog, String schema, String tableName, String column, Class<T> type, Session session) throws PersistenceException {
        // Keys left by the last insert that requested generated keys on this thread.
        Map<String, Object> keys = GENERATED_KEYS.get();
        if (keys != null && !keys.isEmpty()) {
            Object value = null;
            for (Map.Entry<String, Object> entry : keys.entrySet()) {
                // Labels are compared ignoring case, as drivers differ in the case of the labels
                // they report.
                if (entry.getKey().equalsIgnoreCase(column)) {
                    value = entry.getValue();
                    break;
                }
            }
            // A single generated key is taken even when its label differs from the column name.
            if (value == null && keys.size() == 1) {
                value = keys.values().iterator().next();
            }
            if (value != null) {
                return DataConvert.convertType(type, value);
            }
        }
        NativeFunction identity = nativeFunctions.get("identity");
        // The identity function is called without parameters and wrapped by getValueSql; otherwise
        // the greatest value of the column in the qualified table is read, with column and table
        // written as given.
        String sql = identity != null ? getValueSql(identity.createSql())
                : "select max(" + column + ") from " + getQualifiedName(catalog, schema, tableName);
        return getValueWithSql(sql, type, session);
    }

    /**
     * The procedure's parameters from the JDBC metadata. A name may be given with its schema
     * (catalog when schemas are not supported) and catalog. Parameters of the OTHER type (cursors)
     * get no Java type.
     */
    @Override
    public ProcedureMeta getProcedureMeta(String procedureName, Session session) throws PersistenceException {
        Connection connection = session.getConnection();
        // e.g. "cat.sch.proc" gives catalog cat, schema sch and name proc; "x.proc" gives schema x
        // when schemas are supported, otherwise catalog x; with more parts the last three are
        // used.
        String[] names = procedureName.split("\\.");
        String catalog = null;
        String schema = null;
        String name = names[names.length - 1];
        if (names.length == 2) {
            if (isSupportSchema()) {
                schema = names[0];
            } else {
                catalog = names[0];
            }
        } else if (names.length > 2) {
            catalog = names[names.length - 3];
            schema = names[names.length - 2];
        }
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = connection.getMetaData();
            if (catalog == null) {
                catalog = getCatalog(connection);
            }
            // A null schema is passed on as null, which in JDBC metadata means the schema does not
            // narrow the search.
            if (schema != null) {
                schema = toMetaName(meta, schema);
            }
            ProcedureMeta procedureMeta = new ProcedureMeta(procedureName);
            // "%" selects every parameter of the procedure.
            rs = meta.getProcedureColumns(catalog, schema, toMetaName(meta, name), "%");
            while (rs.next()) {
                ProcedureMeta.ParameterMode mode;
                switch (rs.getShort("COLUMN_TYPE")) {
                    case DatabaseMetaData.procedureColumnIn:
                        mode = ProcedureMeta.ParameterMode.in;
                        break;
                    case DatabaseMetaData.procedureColumnInOut:
                        mode = ProcedureMeta.ParameterMode.inout;
                        break;
                    case DatabaseMetaData.procedureColumnOut:
                        mode = ProcedureMeta.ParameterMode.out;
                        break;
                    default:
                        // Return values, result columns and unknown kinds are skipped, so only in,
                        // inout and out parameters are listed, in metadata order.
                        continue;
                }
                int dataType = rs.getInt("DATA_TYPE");
                Class typeClass;
                // Cursor types get no Java class; their registration type comes from
                // getOtherColumnType.
                if (dataType == Types.OTHER || dataType == Types.REF_CURSOR) {
                    dataType = getOtherColumnType(dataType);
                    typeClass = null;
                } else {
                    typeClass = getColumnClass(dataType, rs.getInt("PRECISION"), rs.getInt("SCALE"));
                }
                procedureMeta.addParameter(new ProcedureMeta.Parameter(rs.getString("COLUMN_NAME"), mode, dataType,
                        rs.getString("TYPE_NAME"), typeClass));
            }
            return procedureMeta;
        } catch (SQLException ex) {
            throw new PersistenceException("get meta of procedure " + procedureName + " failed", ex);
        } finally {
            IOUtils.close(rs);
        }
    }

    // ---------------------------------------------------------------- key words

    @Override
    public boolean isKeyWord(String word, PersistenceManager manager) throws PersistenceException {
        // Without a connection, isKeyWord may borrow one through the manager.
        return isKeyWord(word, manager, null);
    }

    /**
     * The key words are gathered by initKeywords once, the first time a connection (given, or
     * taken from the manager) is at hand.
     */
    @Override
    public boolean isKeyWord(String word, PersistenceManager manager, Connection connection) throws PersistenceException {
        Set<String> keywords = this.keywords;
        if (keywords == null) {
            keywords = new HashSet<>();
            // A connection is borrowed from the manager's provider only when none was given and
            // the manager has a connection factory; the provider is closed afterwards, and a
            // failure to close is logged, not thrown.
            if (connection == null && manager != null && manager.getConnectionFactory() != null) {
                ConnectionProvider provider = manager.getConnectionProvider();
                try {
                    initKeywords(keywords, manager, provider.getConnection());
                    // The set is cached only once initKeywords has finished without an exception.
                    this.keywords = keywords;
                } catch (PersistenceException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new PersistenceException(ex);
                } finally {
                    try {
                        provider.close();
                    } catch (Exception ex) {
                        manager.error("close connection provider failed", ex);
                    }
                }
            } else {
                // With a given connection, or with none available at all, initKeywords runs
                // directly; the result is cached only when a connection was given, so a set built
                // without one is built again on the next call.
                initKeywords(keywords, manager, connection);
                if (connection != null) {
                    this.keywords = keywords;
                }
            }
        }
        // The word is lower-cased to match the lower-cased set.
        return keywords.contains(word.toLowerCase());
    }

    /**
     * Adds the database's own key words (lower-cased) from the JDBC metadata; connection may be
     * null.
     */
    protected void initKeywords(Collection<String> keywords, PersistenceManager manager, Connection connection) throws PersistenceException {
        if (connection != null) {
            try {
                // getSQLKeywords is a comma-separated list of the database's own keywords beyond
                // the SQL:2003 ones; empty entries, such as those from an empty list, are skipped.
                for (String keyword : connection.getMetaData().getSQLKeywords().split(",")) {
                    if (!keyword.trim().isEmpty()) {
                        keywords.add(keyword.trim().toLowerCase());
                    }
                }
            } catch (SQLException ex) {
                throw new PersistenceException(ex);
            }
        }
    }

    @Override
    public String warpKeyWord(String word, PersistenceManager manager) throws PersistenceException {
        return warpKeyWord(word, manager, null);
    }

    /**
     * Wraps each dotted part of the name that is a key word, e.g. "s.user".
     */
    @Override
    public String warpKeyWord(String word, PersistenceManager manager, Connection connection) throws PersistenceException {
        if (word == null) {
            return null;
        }
        // Each dotted part is tested and wrapped on its own, e.g. "s.user" keeps s and passes user
        // through transferKeyWord when user is a keyword.
        String[] parts = word.split("\\.");
        StringBuilder buffer = new StringBuilder();
        for (String part : parts) {
            if (buffer.length() > 0) {
                buffer.append(".");
            }
            buffer.append(isKeyWord(part, manager, connection) ? transferKeyWord(part) : part);
        }
        return buffer.toString();
    }

    // ---------------------------------------------------------------- table information

    /**
     * The table as the JDBC metadata describes it: columns, primary key, foreign keys, unique
     * keys, indexes, comments and (when supported) partitions.
     */
    @Override
    public TableInfo getTableInfo(String tableName, Connection connection) throws PersistenceException {
        TableInfo tableInfo = new TableInfo(tableName, isSupportSchema());
        ResultSet rs = null;
        try {
            // The comments come from a separate getTables query made before the columns are read.
            tableInfo.setComments(getTableComments(tableInfo, connection));
            DatabaseMetaData meta = connection.getMetaData();
            rs = meta.getColumns(getMetaCatalog(tableInfo, connection), getMetaSchema(tableInfo, connection),
                    toMetaName(meta, tableInfo.getSimpleName()), null);
            while (rs.next()) {
                tableInfo.addColumn(getColumnInfo(tableInfo, rs, connection));
            }
            // The columns result is closed before the next queries and set to null so the finally
            // block does not close it again.
            IOUtils.close(rs);
            rs = null;
            // Order matters: getUniqueKeys reads the primary key from tableInfo to skip its index,
            // and getIndexs skips indexes named like any constraint added before it.
            PrimaryKeyConstraint primaryKey = getPrimaryKey(tableInfo, connection);
            if (primaryKey != null) {
                tableInfo.addConstraint(primaryKey);
            }
            getForeignKeys(tableInfo, connection);
            getUniqueKeys(tableInfo, connection);
            getIndexs(tableInfo, connection);
            if (isSupportPartition()) {
                getPartitions(tableInfo, connection);
            }
            return tableInfo;
        } catch (PersistenceException ex) {
            throw ex;
        } catch (Exception ex) {
            // Other failures are wrapped with the table name; PersistenceExceptions pass through.
            throw new PersistenceException("get table info of " + tableName + " failed", ex);
        } finally {
            IOUtils.close(rs);
        }
    }

    private String getMetaCatalog(TableInfo tableInfo, Connection connection) throws PersistenceException {
        // A given catalog is used as it is, without case adjustment.
        return tableInfo.getCatalog() == null ? getCatalog(connection) : tableInfo.getCatalog();
    }

    private String getMetaSchema(TableInfo tableInfo, Connection connection) throws Exception {
        // A given schema is case-adjusted; a missing one takes the current schema only when
        // schemas are supported.
        if (tableInfo.getSchema() != null) {
            return toMetaName(connection.getMetaData(), tableInfo.getSchema());
        }
        return isSupportSchema() ? getSchema(connection) : null;
    }

    protected String getTableComments(TableInfo tableInfo, Connection connection) throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        ResultSet rs = meta.getTables(getMetaCatalog(tableInfo, connection), getMetaSchema(tableInfo, connection),
                toMetaName(meta, tableInfo.getSimpleName()), null);
        try {
            // REMARKS of the first matching table row, or null when the table is not found.
            return rs.next() ? rs.getString("REMARKS") : null;
        } finally {
            IOUtils.close(rs);
        }
    }

    /**
     * The column of the current row of a DatabaseMetaData.getColumns result.
     */
    protected ColumnInfo getColumnInfo(TableInfo tableInfo, ResultSet metaRs, Connection connection) throws Exception {
        String columnName = metaRs.getString("COLUMN_NAME");
        // getInt returns 0 for SQL NULL, so wasNull tells a real scale of 0 from a type without
        // decimal digits, which is stored as -1.
        int scale = metaRs.getInt("DECIMAL_DIGITS");
        if (metaRs.wasNull()) {
            scale = -1;
        }
        // Only columnNoNulls makes the column not null; an unknown nullability counts as nullable.
        ColumnInfo columnInfo = new ColumnInfo(columnName, metaRs.getInt("DATA_TYPE"), metaRs.getInt("COLUMN_SIZE"), scale,
                metaRs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, metaRs.getString("COLUMN_DEF"),
                isIdentity(tableInfo, columnName, metaRs, connection));
        columnInfo.setComments(metaRs.getString("REMARKS"));
        return columnInfo;
    }

    protected boolean isIdentity(TableInfo tableInfo, String columnName, ResultSet metaRs, Connection connection) throws Exception {
        // Read from the current metadata row; a subclass can override this for a driver that
        // reports identities differently.
        return "YES".equals(metaRs.getString("IS_AUTOINCREMENT"));
    }

    protected PrimaryKeyConstraint getPrimaryKey(TableInfo tableInfo, Connection connection) throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        ResultSet rs = meta.getPrimaryKeys(getMetaCatalog(tableInfo, connection), getMetaSchema(tableInfo, connection),
                toMetaName(meta, tableInfo.getSimpleName()));
        try {
            String name = null;
            // A TreeMap sorted by KEY_SEQ puts the columns in key order whatever order the rows
            // arrive in.
            Map<Integer, String> columns = new TreeMap<>();
            while (rs.next()) {
                name = rs.getString("PK_NAME");
                columns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            // No rows: the table has no primary key, and getTableInfo adds none.
            if (columns.isEmpty()) {
                return null;
            }
            PrimaryKeyConstraint primaryKey = new PrimaryKeyConstraint(name);
            for (String column : columns.values()) {
                primaryKey.addColumn(column);
            }
            return primaryKey;
        } finally {
            IOUtils.close(rs);
        }
    }

    protected void getForeignKeys(TableInfo tableInfo, Connection connection) throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        ResultSet rs = meta.getImportedKeys(getMetaCatalog(tableInfo, connection), getMetaSchema(tableInfo, connection),
                toMetaName(meta, tableInfo.getSimpleName()));
        try {
            // A multi-column foreign key arrives as one row per column, so rows are grouped by
            // FK_NAME; the LinkedHashMap keeps first-seen order.
            Map<String, ForeignKeyConstraint> foreignKeys = new LinkedHashMap<>();
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                ForeignKeyConstraint foreignKey = foreignKeys.get(name);
                if (foreignKey == null) {
                    CascadeType onDelete;
                    // Only the delete rule is kept; any rule not matched below is taken as no
                    // action.
                    switch (rs.getShort("DELETE_RULE")) {
                        case DatabaseMetaData.importedKeyCascade:
                            onDelete = CascadeType.cascade;
                            break;
                        case DatabaseMetaData.importedKeySetNull:
                            onDelete = CascadeType.setNull;
                            break;
                        case DatabaseMetaData.importedKeySetDefault:
                            onDelete = CascadeType.setDefault;
                            break;
                        case DatabaseMetaData.importedKeyRestrict:
                            onDelete = CascadeType.restrict;
                            break;
                        default:
                            onDelete = CascadeType.noAction;
                    }
                    String schema = rs.getString("PKTABLE_SCHEM");
                    String table = rs.getString("PKTABLE_NAME");
                    // The referenced table is qualified only when this table has an explicit
                    // schema and the driver reports one, e.g. schema sales and table orders give
                    // "sales.orders".
                    foreignKey = new ForeignKeyConstraint(name, tableInfo.getSchema() == null || schema == null ? table : schema + "." + table,
                            onDelete);
                    foreignKeys.put(name, foreignKey);
                    tableInfo.addConstraint(foreignKey);
                }
                // Columns and referenced columns are added in row order, which pairs them by
                // position; JDBC orders these rows by referenced table and KEY_SEQ.
                foreignKey.addColumn(rs.getString("FKCOLUMN_NAME"));
                foreignKey.addReferenceColumn(rs.getString("PKCOLUMN_NAME"));
            }
        } finally {
            IOUtils.close(rs);
        }
    }

    /**
     * The unique indexes other than the primary key's, as unique constraints.
     */
    protected void getUniqueKeys(TableInfo tableInfo, Connection connection) throws Exception {
        PrimaryKeyConstraint primaryKey = tableInfo.getPrimaryKey();
        for (IndexInfo index : readIndexs(tableInfo, connection, true)) {
            // An index counts as the primary key's when it has the key's name or equals an unnamed
            // IndexInfo built from the key's columns.
            if (primaryKey != null && (index.getName().equals(primaryKey.getName())
                    || index.equals(new IndexInfo(null, primaryKey.getColumns().toArray(new String[0]))))) {
                continue;
            }
            UniqueConstraint uniqueKey = new UniqueConstraint(index.getName());
            uniqueKey.setColumns(index.getColumns());
            tableInfo.addConstraint(uniqueKey);
        }
    }

    /**
     * The non-unique indexes that do not carry the name of a constraint.
     */
    protected void getIndexs(TableInfo tableInfo, Connection connection) throws Exception {
        // readIndexs with unique false returns every index; the unique ones are skipped here
        // because getUniqueKeys turned them into constraints.
        for (IndexInfo index : readIndexs(tableInfo, connection, false)) {
            if (index.isUnique()) {
                continue;
            }
            boolean constraint = false;
            // An index with the name of any constraint, such as one a database builds for a key of
            // the same name, is not listed as a separate index.
            for (Constraint c : tableInfo.getConstraints()) {
                if (index.getName().equals(c.getName())) {
                    constraint = true;
                    break;
                }
            }
            if (!constraint) {
                tableInfo.addIndex(index);
            }
        }
    }

    private List<IndexInfo> readIndexs(TableInfo tableInfo, Connection connection, boolean unique) throws Exception {
        DatabaseMetaData meta = connection.getMetaData();
        // The last argument lets the driver return approximate or cached values.
        ResultSet rs = meta.getIndexInfo(getMetaCatalog(tableInfo, connection), getMetaSchema(tableInfo, connection),
                toMetaName(meta, tableInfo.getSimpleName()), unique, true);
        try {
            Map<String, IndexInfo> indexs = new LinkedHashMap<>();
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                String column = rs.getString("COLUMN_NAME");
                // Rows without index or column name and table statistic rows describe no index
                // column and are skipped.
                if (name == null || column == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                IndexInfo index = indexs.get(name);
                if (index == null) {
                    // Uniqueness comes from the first row of each index; NON_UNIQUE is inverted.
                    indexs.put(name, index = new IndexInfo(name).setUnique(!rs.getBoolean("NON_UNIQUE")));
                }
                // JDBC orders index rows by ordinal position within an index, so columns are added
                // in index order.
                index.addColumn(column);
            }
            return new ArrayList<>(indexs.values());
        } finally {
            IOUtils.close(rs);
        }
    }

    /**
     * Reads the partitioning of the table; JDBC has no metadata for it, so nothing is read here.
     */
    protected void getPartitions(TableInfo tableInfo, Connection connection) throws Exception {
    }

    // ---------------------------------------------------------------- DDL

    protected static String getQualifiedName(String catalog, String schema, String name) {
        // e.g. (c, s, t) gives "c.s.t", (null, s, t) gives "s.t" and (c, null, t) gives "c.t".
        if (schema != null) {
            name = schema + "." + name;
        }
        if (catalog != null) {
            name = catalog + "." + name;
        }
        return name;
    }

    /**
     * The create table statement, then the statements the columns and constraints need, the
     * partitioning, comments, indexes and the table's own extra statements.
     */
    @Override
    public List<String> getTableDefinition(TableInfo tableInfo) throws PersistenceException {
        List<String> definitions = new ArrayList<>();
        // Index 0 is reserved for the create statement because the column and constraint builders
        // may add their own statements to the list while it is still being built; it is filled in
        // at the end so it runs first.
        definitions.add(null);
        StringBuilder buffer = new StringBuilder("create table ").append(tableInfo.getTableName()).append("(\n");
        boolean first = true;
        for (ColumnInfo column : tableInfo.getColumns()) {
            if (first) {
                first = false;
            } else {
                buffer.append(",\n");
            }
            // Columns are separated by ",\n"; each builder appends its text to the shared buffer.
            getColumnDefinition(column, tableInfo, buffer, definitions);
        }
        for (Constraint constraint : tableInfo.getConstraints()) {
            // A null definition means the constraint cannot be written inline and is left out of
            // the statement.
            String definition = getConstraintDefinition(constraint, tableInfo, definitions);
            if (definition != null) {
                buffer.append(",\n").append(definition);
            }
        }
        buffer.append("\n)");
        PartitionByInfo partition = tableInfo.getPartition();
        // The partitioning clause is asked for only when the dialect supports partitions.
        if (partition != null && isSupportPartition()) {
            String definition = getPartitionDefinition(partition, tableInfo, definitions);
            if (definition != null) {
                buffer.append("\n").append(definition);
            }
        }
        definitions.set(0, buffer.toString());
        if (!StringUtils.isEmpty(tableInfo.getComments())) {
            // addSql drops null statements, so with the base comment builders nothing is added
            // here.
            addSql(definitions, getAddTableCommentsSql(tableInfo));
        }
        for (ColumnInfo column : tableInfo.getColumns()) {
            if (!StringUtils.isEmpty(column.getComments())) {
                addSql(definitions, getAddColumnCommentsSql(column, tableInfo));
            }
        }
        for (IndexInfo index : tableInfo.getIndexs()) {
            // Index statements are added directly and follow the comments, in tableInfo's index
            // order.
            definitions.add(getIndexDefinition(index, tableInfo));
        }
        if (tableInfo.getSqls() != null) {
            for (String sql : tableInfo.getSqls()) {
                addSql(definitions, sql);
            }
        }
        return definitions;
    }

    private static void addSql(List<String> sqls, String sql) {
        if (sql != null) {
            sqls.add(sql);
        }
    }

    /**
     * Appends "name type [default ...] [not null]"; statements the column needs besides go to
     * definitions.
     */
    protected void getColumnDefinition(ColumnInfo column, TableInfo tableInfo, StringBuilder buffer, List<String> definitions) throws PersistenceException {
        // The column name is wrapped without manager or connection, so isKeyWord uses the cached
        // set or builds one without a connection.
        buffer.append(warpKeyWord(column.getColumnName(), null)).append(" ");
        // The type text comes from getDataTypeName, which is also given the identity flag and the
        // default value.
        buffer.append(getDataTypeName(column.getDataType(), column.getPrecision(), column.getScale(), column.isIdentity(),
                column.getDefaultValue()));
        if (column.getDefaultValue() != null) {
            buffer.append(" default ");
            try {
                // The default is first rendered for this dialect; when that fails the raw default
                // text is written.
                buffer.append(column.getDefaultValue(this));
            } catch (PersistenceException ex) {
                buffer.append(column.getDefaultValue());
            }
        }
        if (!column.isNullable()) {
            buffer.append(" not null");
        }
    }

    /**
     * "constraint name kind(...)" for key, foreign key and check constraints; null for others.
     */
    protected String getConstraintDefinition(Constraint constraint, TableInfo tableInfo, List<String> definitions) throws PersistenceException {
        StringBuilder buffer = new StringBuilder();
        if (!StringUtils.isEmpty(constraint.getName())) {
            // An unnamed constraint gets no "constraint name" prefix, only its type name and
            // parenthesised part.
            buffer.append("constraint ").append(constraint.getName()).append(" ");
        }
        buffer.append(constraint.getTypeName()).append("(");
        if (constraint instanceof CheckConstraint) {
            CheckConstraint check = (CheckConstraint) constraint;
            try {
                // The same fallback as for defaults: the dialect rendering first, the raw
                // condition text on failure.
                buffer.append(check.getCondition(this));
            } catch (PersistenceException ex) {
                buffer.append(check.getCondition());
            }
            return buffer.append(")").toString();
        } else if (!(constraint instanceof ColumnsConstraint)) {
            return null;
        }
        // Columns are joined with commas, e.g. columns a and b give "(a,b)".
        StringUtils.concat(((ColumnsConstraint<?>) constraint).getColumns(), ",", buffer).append(")");
        if (constraint instanceof ForeignKeyConstraint) {
            ForeignKeyConstraint foreignKey = (ForeignKeyConstraint) constraint;
            buffer.append(" references ").append(foreignKey.getReferenceTable()).append("(");
            StringUtils.concat(foreignKey.getReferenceColumns(), ",", buffer).append(")");
            CascadeType onDelete = foreignKey.getOnDelete();
            // The on delete clause is written only for rules other than no action that the dialect
            // supports, using the string form of the CascadeType.
            if (onDelete != null && onDelete != CascadeType.noAction && isSupportCascade(onDelete)) {
                buffer.append(" on delete ").append(onDelete);
            }
        }
        return buffer.toString();
    }

    protected boolean isSupportCascade(CascadeType cascadeType) {
        // The base accepts every cascade type.
        return true;
    }

    @Override
    public String getIndexDefinition(IndexInfo indexInfo, TableInfo tableInfo) {
        // Uses the index's own name; the protected overload lets a caller pass another name.
        return getIndexDefinition(indexInfo, tableInfo, indexInfo.getName());
    }

    protected String getIndexDefinition(IndexInfo indexInfo, TableInfo tableInfo, String name) {
        StringBuilder buffer = new StringBuilder("create ");
        if (indexInfo.isUnique()) {
            buffer.append("unique ");
        }
        buffer.append("index ").append(name).append(" on ").append(tableInfo.getTableName()).append("(");
        // e.g. a unique index ix on table t over a and b gives "create unique index ix on t(a,b)".
        return StringUtils.concat(indexInfo.getColumns(), ",", buffer).append(")").toString();
    }

    /**
     * Null: no partitioning clause.
     */
    @Override
    public String getPartitionDefinition(PartitionByInfo partitionBy, TableInfo tableInfo, List<String> startByList) {
        return null;
    }

    /**
     * Null: table comments are not written.
     */
    @Override
    public String getAddTableCommentsSql(TableInfo tableInfo) throws PersistenceException {
        return null;
    }

    /**
     * Null: column comments are not written.
     */
    @Override
    public String getAddColumnCommentsSql(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
        return null;
    }

    @Override
    public String getSetColumnDefaultValueSql(ColumnInfo column, TableInfo tableInfo) throws PersistenceException {
        // e.g. "alter table t alter column c set default 0"; table and column names are written as
        // given.
        return "alter table " + tableInfo.getTableName() + " alter column " + column.getColumnName() + " set default "
                + column.getDefaultValue(this);
    }

    @Override
    public List<String> getAddColumnSqls(ColumnInfo columnInfo, TableInfo tableInfo) throws PersistenceException {
        List<String> sqls = new ArrayList<>();
        StringBuilder buffer = new StringBuilder("alter table ").append(tableInfo.getTableName()).append(" add ");
        // The same placeholder pattern as getTableDefinition: the alter statement is put first
        // once the column builder has finished.
        sqls.add(null);
        getColumnDefinition(columnInfo, tableInfo, buffer, sqls);
        sqls.set(0, buffer.toString());
        if (!StringUtils.isEmpty(columnInfo.getComments())) {
            addSql(sqls, getAddColumnCommentsSql(columnInfo, tableInfo));
        }
        return sqls;
    }

    @Override
    public void addColumn(String catalog, String schema, String targetTable, ColumnInfo column, Connection connection) throws PersistenceException {
        // All returned statements run in order on the connection.
        execute(connection, getAddColumnSqls(column, new TableInfo(catalog, schema, targetTable)));
    }

    @Override
    public List<String> getAddConstraintSqls(Constraint constraint, TableInfo tableInfo) throws PersistenceException {
        List<String> sqls = new ArrayList<>();
        sqls.add(null);
        String definition = getConstraintDefinition(constraint, tableInfo, sqls);
        if (definition == null) {
            // A constraint that cannot be written gives an empty list, so addConstraint executes
            // nothing.
            sqls.remove(0);
        } else {
            sqls.set(0, "alter table " + tableInfo.getTableName() + " add " + definition);
        }
        return sqls;
    }

    @Override
    public void addConstraint(String catalog, String schema, String targetTable, Constraint constraint, Connection connection)
            throws PersistenceException {
        execute(connection, getAddConstraintSqls(constraint, new TableInfo(catalog, schema, targetTable)));
    }

    @Override
    public String getModifyColumnSql(ColumnInfo column, TableInfo tableInfo) throws PersistenceException {
        // Builds the type text from the column and delegates to the string overload.
        return getModifyColumnSql(tableInfo.getCatalog(), tableInfo.getSchema(), tableInfo.getSimpleName(), column.getColumnName(),
                getDataTypeName(column.getDataType(), column.getPrecision(), column.getScale(), column.isIdentity(), column.getDefaultValue()));
    }

    @Override
    public String getModifyColumnSql(String catalog, String schema, String tableName, String columnName, String sqlDefinition)
            throws PersistenceException {
        // e.g. "alter table s.t alter column c set data type varchar(20)".
        return "alter table " + getQualifiedName(catalog, schema, tableName) + " alter column " + columnName + " set data type "
                + sqlDefinition;
    }

    @Override
    public void modifyColumn(String catalog, String schema, String tableName, String columnName, String sqlDefinition, Connection connection)
            throws PersistenceException {
        execute(connection, getModifyColumnSql(catalog, schema, tableName, columnName, sqlDefinition));
    }

    /**
     * Changes the type of a column the database cannot alter in place: the values are copied to a
     * new column of the new type, the old column is dropped and the new one takes its name.
     */
    protected void modifyColumnWithTempColumn(String catalog, String schema, String tableName, String column, String dataType, Statement stmt)
            throws SQLException {
        String table = getQualifiedName(catalog, schema, tableName);
        // e.g. column NAME gives NAME_T.
        String tempColumn = column + "_T";
        if (tempColumn.length() > getMaxObjectNameLength()) {
            // A name that is too long keeps its last characters, e.g. with the limit of 30 a
            // 32-character temporary name loses its first two.
            tempColumn = tempColumn.substring(tempColumn.length() - getMaxObjectNameLength());
        }
        // The four steps run in this order on the given statement: add, copy, drop, rename; the
        // copy leaves converting the old values to the new type to the database.
        stmt.executeUpdate("alter table " + table + " add " + tempColumn + " " + dataType);
        stmt.executeUpdate("update " + table + " set " + tempColumn + "=" + column);
        stmt.executeUpdate(getDropColumnSql(catalog, schema, tableName, column));
        stmt.executeUpdate(getRenameColumnSql(catalog, schema, tableName, tempColumn, column));
    }

    /**
     * The longest name the database takes for its objects.
     */
    protected int getMaxObjectNameLength() {
        // 30 unless a subclass returns another length.
        return 30;
    }

    @Override
    public String getDropColumnSql(String catalog, String schema, String tableName, String columnName) {
        // e.g. "alter table s.t drop column c".
        return "alter table " + getQualifiedName(catalog, schema, tableName) + " drop column " + columnName;
    }

    @Override
    public void dropColumn(String catalog, String schema, String tableName, String columnName, Connection connection) throws PersistenceException {
        execute(connection, getDropColumnSql(catalog, schema, tableName, columnName));
    }

    @Override
    public String getRenameColumnSql(String catalog, String schema, String tableName, String oldColumnName, String newColumnName) {
        // e.g. "alter table t rename column a to b".
        return "alter table " + getQualifiedName(catalog, schema, tableName) + " rename column " + oldColumnName + " to " + newColumnName;
    }

    @Override
    public void renameColumn(String catalog, String schema, String tableName, String oldField, String newField, Connection connection)
            throws PersistenceException {
        execute(connection, getRenameColumnSql(catalog, schema, tableName, oldField, newField));
    }

    @Override
    public String getRenameTableNameSql(String catalog, String schema, String oldName, String newName) {
        // e.g. "alter table s.old rename to new"; the new name is written unqualified.
        return "alter table " + getQualifiedName(catalog, schema, oldName) + " rename to " + newName;
    }

    @Override
    public void renameTable(String catalog, String schema, String oldName, String newName, Connection connection) throws PersistenceException {
        execute(connection, getRenameTableNameSql(catalog, schema, oldName, newName));
    }

    @Override
    public String getDropConstraintSql(String catalog, String schema, String tableName, String constraintName) {
        return "alter table " + getQualifiedName(catalog, schema, tableName) + " drop constraint " + constraintName;
    }

    @Override
    public void dropConstraint(String catalog, String schemaName, String tableName, String constraintName, Connection connection)
            throws PersistenceException {
        execute(connection, getDropConstraintSql(catalog, schemaName, tableName, constraintName));
    }

    /**
     * Null: no trigger is made.
     */
    @Override
    public String createDeleteTriggerSql(String catalog, String schemaName, String primaryTableName, String auditTableName,
                                         String auditPrimaryKey, PersistenceManager manager) throws PersistenceException {
        return null;
    }

    /**
     * Null: no trigger is made.
     */
    @Override
    public String createUpdateTimeTriggerSql(String catalog, String schemaName, String primaryTableName, PersistenceManager manager)
            throws PersistenceException {
        return null;
    }

    // ---------------------------------------------------------------- temporary tables and session variables

    /**
     * A new name for a temporary table.
     */
    protected String getTempTableName() {
        // A random non-negative int in base 36, upper-cased, e.g. 46655 gives "ZZZ" and so
        // "TMP_ZZZ".
        return "TMP_" + Integer.toString(ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE), 36).toUpperCase();
    }

    /**
     * "(columns and constraints)": what follows the name in a create table statement.
     */
    protected String getTempTableDefinitionPart(TableInfo tableInfo) throws PersistenceException {
        List<String> definitions = new ArrayList<>();
        StringBuilder buffer = new StringBuilder("(");
        boolean first = true;
        for (ColumnInfo column : tableInfo.getColumns()) {
            if (first) {
                first = false;
            } else {
                // Separated by plain commas, unlike the ",\n" of getTableDefinition.
                buffer.append(",");
            }
            getColumnDefinition(column, tableInfo, buffer, definitions);
        }
        for (Constraint constraint : tableInfo.getConstraints()) {
            String definition = getConstraintDefinition(constraint, tableInfo, definitions);
            if (definition != null) {
                buffer.append(",").append(definition);
            }
        }
        return buffer.append(")").toString();
    }

    /**
     * Creates the temporary table with createTempTable(Session, TableInfo); the scope is left to
     * the database.
     */
    @Override
    public String createTempTable(Session session, TableInfo tableInfo, boolean global) throws PersistenceException {
        // The global flag has no effect in the base dialect.
        return createTempTable(session, tableInfo);
    }

    /**
     * "create temporary table", with a generated name when the table has none.
     */
    protected String createTempTable(Session session, TableInfo tableInfo) throws PersistenceException {
        String tableName = tableInfo.getTableName() == null ? getTempTableName() : tableInfo.getTableName();
        // The statement runs right away; the name is returned so the caller can use and later drop
        // the table.
        execute(session.getConnection(), "create temporary table " + tableName + getTempTableDefinitionPart(tableInfo));
        return tableName;
    }

    @Override
    public void dropTempTable(Session session, String tableName) throws PersistenceException {
        // Executed as a plain drop table statement.
        execute(session.getConnection(), "drop table " + tableName);
    }

    /**
     * Creates (or finds) the temporary table TEMPTABLE_VARIABLE(VNAME, VVALUE) that holds the
     * session variables of a schema, and returns its name.
     */
    protected String createVariableTable(Session session, String schema) throws PersistenceException {
        // A fixed name, qualified by the schema when one is given, so every session variable of a
        // schema goes to the same table.
        TableInfo tableInfo = new TableInfo(schema == null ? "TEMPTABLE_VARIABLE" : schema + ".TEMPTABLE_VARIABLE", isSupportSchema());
        tableInfo.addColumn(new ColumnInfo("VNAME", Types.VARCHAR, 200).setNullable(false));
        tableInfo.addColumn(new ColumnInfo("VVALUE", Types.VARCHAR, 200));
        tableInfo.addConstraint(new PrimaryKeyConstraint("PK_TEMPTABLE_VARIABLE", "VNAME"));
        // The table has a name, so createTempTable uses it rather than generating one.
        return createTempTable(session, tableInfo, false);
    }

    /**
     * Keeps the value as text in the variable table of the schema; null removes the variable.
     */
    @Override
    public void setSessionVariable(Session session, String schema, String name, Object value) throws PersistenceException {
        String table = createVariableTable(session, schema);
        SQLQuery query = session.getSQLQuery(true);
        // The old row is deleted first, so the primary key on VNAME admits the insert and a null
        // value just leaves the variable removed.
        query.update("delete from " + table + " where VNAME=:", name);
        if (value != null) {
            // The value is stored as its DataConvert text form in the VARCHAR(200) column.
            query.update("insert into " + table + "(VNAME,VVALUE) values(:,:)", name, DataConvert.getValueString(value));
        }
    }

    @Override
    public <T> T getSessionVariable(Session session, String schema, String name, Class<T> clazz) throws PersistenceException {
        String table = createVariableTable(session, schema);
        String value = session.getSQLQuery(true).queryFirst("select VVALUE from " + table + " where VNAME=:", String.class, name);
        // The stored text is converted to the requested class.
        return DataConvert.convertValue(clazz, value);
    }

    // ---------------------------------------------------------------- full text

    /**
     * The search on each column joined with "or"; null when the search cannot be written for a
     * column.
     */
    @Override
    public String createFullTextSearchSql(String[] names, TextQueryExpression expression, String value) {
        StringBuilder buffer = new StringBuilder();
        for (String name : names) {
            // One column that cannot be searched makes the whole search null; e.g. columns a and b
            // give "(sa) or (sb)".
            String sql = createFullTextSearchSql(name, expression);
            if (sql == null) {
                return null;
            }
            if (buffer.length() > 0) {
                buffer.append(" or ");
            }
            buffer.append("(").append(sql).append(")");
        }
        return buffer.toString();
    }

    /**
     * The search on one column, built from createUnitFullTextSearchSql for each word or phrase;
     * null when a unit cannot be written.
     */
    protected String createFullTextSearchSql(String column, TextQueryExpression expression) {
        if (expression instanceof TextQueryOperation) {
            TextQueryOperation operation = (TextQueryOperation) expression;
            // The right operand is built first, so a unary not can be handled before a left
            // operand is asked for.
            String sql2 = createFullTextSearchSql(column, operation.getExpression2());
            if (sql2 == null) {
                return null;
            }
            // A not without a left operand gives "not (x)".
            if (operation.getOperator() == QueryOperator.not && operation.getExpression1() == null) {
                return "not (" + sql2 + ")";
            }
            String sql1 = createFullTextSearchSql(column, operation.getExpression1());
            if (sql1 == null) {
                return null;
            }
            if (operation.getOperator() == QueryOperator.not) {
                // A binary not means the left side without the right, e.g. "(A) and not (B)".
                return "(" + sql1 + ") and not (" + sql2 + ")";
            }
            // Other operators are written by their string form between the two parenthesised
            // sides.
            return "(" + sql1 + ") " + operation.getOperator() + " (" + sql2 + ")";
        } else if (expression instanceof WordExpression) {
            return createUnitFullTextSearchSql(column, ((WordExpression) expression).getWord());
        } else if (expression instanceof StringExpression) {
            return createUnitFullTextSearchSql(column, ((StringExpression) expression).getText());
        }
        // Any other expression type cannot be written, so the search is null.
        return null;
    }

    /**
     * The search of one word or phrase on a column; null when the database has no such search.
     */
    protected String createUnitFullTextSearchSql(String column, String word) {
        // The base has no unit search, so every full-text search built here is null unless a
        // subclass overrides this.
        return null;
    }
}
