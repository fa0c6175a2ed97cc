package net.galnenia.thunwind.meta;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.EnumSet;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.Enumerated;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.Inputable;
import net.galnenia.commons.util.Value;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.PersistenceRuntimeException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.sql.RealSqlExpression;
import net.galnenia.thunwind.sql.SqlMakeContext;
import net.galnenia.thunwind.sql.SqlParseContext;
import net.galnenia.thunwind.sql.SqlParser;
import net.galnenia.thunwind.sql.ValueSqlExpression;

/**
 * Column information object.
 */
public class ColumnInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Column name.
     */
    private String columnName;
    /**
     * Data type.
     */
    private int dataType;
    /**
     * Precision.
     */
    private int precision;
    /**
     * Scale.
     */
    private int scale = -1;
    /**
     * Whether to allow null.
     */
    private boolean nullable = true;
    /**
     * Comments.
     */
    private String comments;
    /**
     * Default value.
     */
    private String defaultValue;
    /**
     * Is the identity field.
     */
    private boolean identity;

    /**
     * Constructor of column information.
     */
    public ColumnInfo() {
    }

    /**
     * Constructor of column information.
     *
     * @param columnName the name of the column.
     * @param dataType   data type.
     */
    public ColumnInfo(String columnName, int dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    /**
     * Constructor of column information.
     *
     * @param columnName column.
     * @param type       the type of the column.
     */
    public ColumnInfo(String columnName, Class type) {
        this(columnName, type, null);
    }

    /**
     * Constructor of column information.
     *
     * @param columnName the name of the column.
     * @param type       the type of the column.
     * @param manager    persistent manager.
     */
    public ColumnInfo(String columnName, Type type, PersistenceManager manager) {
        this.columnName = columnName;
        setDataType(type, manager);
    }

    /**
     * Constructor of column information.
     *
     * @param columnName column.
     * @param dataType   data type.
     * @param precision  precision.
     * @param scale      scale.
     */
    public ColumnInfo(String columnName, int dataType, int precision, int scale) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
    }

    /**
     * Constructor of column information.
     *
     * @param columnName Column Name.
     * @param dataType   data type.
     * @param precision  precision.
     */
    public ColumnInfo(String columnName, int dataType, int precision) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.precision = precision;
    }

    /**
     * Constructor of column information.
     *
     * @param columnName column name.
     * @param dataType   data type, which can be similar to:
     *                   <ul>
     *                   <li>CHAR</li>
     *                   <li>NCHAR</li>
     *                   <li>VARCHAR</li>
     *                   <li>VARCHAR2</li>
     *                   <li>NVARCHAR2</li>
     *                   <li>NUMBER</li>
     *                   <li>DATE</li>
     *                   </ul>
     * @throws PersistenceException Data type format error.
     */
    public ColumnInfo(String columnName, String dataType) throws PersistenceException {
        this.columnName = columnName;
        setDataType(dataType);
    }

    /**
     * Constructor of column information.
     *
     * @param columnName   column.
     * @param dataType     data type.
     * @param precision    precision.
     * @param scale        the scales.
     * @param nullable     whether to allow null.
     * @param defaultValue default value.
     * @param identity     is the identity field or not.
     */
    public ColumnInfo(
            String columnName, int dataType, int precision, int scale,
            boolean nullable, String defaultValue, boolean identity) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.identity = identity;
    }

    /**
     * Constructor of column information.
     *
     * @param columnName   column.
     * @param dataType     data type, which can be similar to:
     *                     <ul>
     *                     <li>CHAR(8)</li>
     *                     <li>NCHAR(20)</li>
     *                     <li>VARCHAR(32)</li>
     *                     <li>VARCHAR2(16)</li>
     *                     <li>NVARCHAR2(8)</li>
     *                     <li>NUMBER(6,2)</li>
     *                     <li>DATE</li>
     *                     </ul>
     * @param nullable     whether to allow null.
     * @param defaultValue default value.
     * @param identity     is the identity field or not.
     * @throws PersistenceException Data type format error.
     */
    public ColumnInfo(
            String columnName, String dataType,
            boolean nullable, String defaultValue, boolean identity
    ) throws PersistenceException {
        this.columnName = columnName;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.identity = identity;
        setDataType(dataType);
    }

    /**
     * Returns the column name.
     *
     * @return the column name.
     */
    public String getColumnName() {
        return this.columnName;
    }

    /**
     * Set the column name.
     *
     * @param columnName the column name.
     * @return this column object.
     */
    public ColumnInfo setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    /**
     * Returns the data type.
     *
     * @return the data type.
     */
    public int getDataType() {
        return this.dataType;
    }

    /**
     * Set the data type.
     *
     * @param dataType the data type.
     * @return this column object.
     */
    public ColumnInfo setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    /**
     * Returns the precision of this column.
     *
     * @return the precision of this column.
     */
    public int getPrecision() {
        return this.precision;
    }

    /**
     * Set the precision of this column.
     *
     * @param precision the precision of this column.
     * @return this column object.
     */
    public ColumnInfo setPrecision(int precision) {
        this.precision = precision;
        return this;
    }

    /**
     * Returns the scale of this column.
     *
     * @return the scale of this column, or return -1 if not exist.
     */
    public int getScale() {
        return this.scale;
    }

    /**
     * Set the scale of this column.
     *
     * @param scale the scale of this column,-1 means no scale.
     * @return this column object.
     */
    public ColumnInfo setScale(int scale) {
        this.scale = scale;
        return this;
    }

    /**
     * Return if this column is nullable.
     *
     * @return true if this column is nullable, otherwise return false.
     */
    public boolean isNullable() {
        return this.nullable;
    }

    /**
     * Set whether this column is nullable.
     *
     * @param nullable true if nullable, otherwise false.
     * @return this column object.
     */
    public ColumnInfo setNullable(boolean nullable) {
        this.nullable = nullable;
        return this;
    }

    /**
     * Returns the comment of this column.
     *
     * @return the comment of this column.
     */
    public String getComments() {
        return this.comments;
    }

    /**
     * Set the comment of this column.
     *
     * @param comments the comment of this column.
     * @return this column object.
     */
    public ColumnInfo setComments(String comments) {
        this.comments = comments;
        return this;
    }

    /**
     * Returns the default value code of this column.
     *
     * @return the default value code of this column, returns null if not exist.
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Sets the default value code for this column.
     *
     * @param defaultValue the default value code for this column.
     * @return this column object.
     */
    public ColumnInfo setDefaultValue(String defaultValue) {
        // An empty string or the word "null" in any case is stored as null, so getDefaultValue
        // reports no default for either.
        if (defaultValue != null && (defaultValue.length() == 0 || defaultValue.toLowerCase().equals("null"))) {
            defaultValue = null;
        }
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * Returns the default value code corresponding to this column in the specified database.
     * If the default value code is a dynamic code, the corresponding code is output according to the specified database dialect.
     *
     * @return the default value code corresponding to this column in the specified database, returns null if not exist.
     * @throws PersistenceException encapsulation exception object.
     */
    public String getDefaultValue(Dialect dialect) throws PersistenceException {
        if (this.defaultValue == null || this.defaultValue.length() == 0) {
            return null;
        }
        String defaultValue = this.defaultValue;
        // Text from "::" onward is removed, provided "::" does not start the string; for example
        // "'abc'::character varying" becomes "'abc'".
        int idx = defaultValue.indexOf("::");
        if (idx > 0) {
            defaultValue = defaultValue.substring(0, idx);
        }
        // "now()" and "sysdate", in any case, are unified to "sysdate()" before parsing, so the
        // dialect can write its own current-time expression.
        if ("now()".equalsIgnoreCase(defaultValue) || "sysdate".equalsIgnoreCase(defaultValue)) {
            defaultValue = "sysdate()";
        }
        SqlParseContext parseContext = new SqlParseContext(dialect);
        try {
            // Parsed as a "values" statement so the parser treats the default as a value
            // expression and produces SQL for the given dialect.
            RealSqlExpression sqlExpression = SqlParser.INSTANCE.parse("values " + defaultValue, parseContext);
            if (sqlExpression instanceof ValueSqlExpression) {
                return sqlExpression.getSql(new SqlMakeContext(null, dialect));
            } else {
                throw new PersistenceException("default value may not a value sql:" + defaultValue);
            }
        } catch (GrammarException ex) {
            throw new QueryParseException(ex, defaultValue);
        }
    }

    /**
     * Returns if this column is an auto increment column.
     *
     * @return true if this column is an auto increment column, otherwise false.
     */
    public boolean isIdentity() {
        return this.identity;
    }

    /**
     * Set whether this column is an auto increment column.
     *
     * @param identity true if this column is an auto increment column, otherwise false.
     * @return this column object.
     */
    public ColumnInfo setIdentity(boolean identity) {
        this.identity = identity;
        return this;
    }

    /**
     * Perform data parsing based on the given data field string.
     *
     * @param dataType data type, which can be similar to:
     *                 <ul>
     *                 <li>CHAR(8)</li>
     *                 <li>NCHAR(20)</li>
     *                 <li>VARCHAR(32)</li>
     *                 <li>VARCHAR2(16)</li>
     *                 <li>NVARCHAR2(8)</li>
     *                 <li>NUMBER(6,2)</li>
     *                 <li>DATE</li>
     *                 </ul>
     * @return data column information.
     */
    public ColumnInfo setDataType(String dataType) throws PersistenceException {
        // Accepts forms like "NUMBER(6,2)": precision becomes 6, scale 2, and the type name
        // becomes "NUMBER". "CHAR(8)" sets precision 8 and scale 0.
        dataType = dataType.trim();
        int idx = dataType.indexOf("(");
        if (idx >= 0) {
            // Everything after the first "(" must end with ")"; text after ")" is not allowed, so
            // "CHAR(8) x" is rejected.
            String args = dataType.substring(idx + 1);
            if (!args.endsWith(")")) {
                throw new PersistenceException("data type incorrect:" + dataType);
            }
            args = args.substring(0, args.length() - 1).trim();
            if (args.isEmpty()) {
                throw new PersistenceException("data type incorrect:" + dataType);
            }
            String[] strings = args.split(",");
            try {
                // Precision must be a positive integer and scale a non-negative integer; more than
                // two arguments or non-numeric text is rejected.
                precision = Integer.parseInt(strings[0].trim());
                if (precision <= 0) {
                    throw new PersistenceException("data type incorrect:" + dataType);
                }
                // One argument sets scale to 0. Without parentheses, precision and scale are left
                // unchanged.
                if (strings.length == 1) {
                    scale = 0;
                } else if (strings.length == 2) {
                    scale = Integer.parseInt(strings[1].trim());
                    if (scale < 0) {
                        throw new PersistenceException("data type incorrect:" + dataType);
                    }
                } else {
                    throw new PersistenceException("data type incorrect:" + dataType);
                }
            } catch (NumberFormatException ex) {
                throw new PersistenceException("data type incorrect:" + dataType);
            }
            dataType = dataType.substring(0, idx);
        }
        // Matching ignores case; names outside the list below are rejected even if a database
        // accepts them.
        dataType = dataType.toUpperCase();
        switch (dataType) {
            case "BOOLEAN":
            case "BOOL":
                this.dataType = Types.BOOLEAN;
                break;
            case "BIT":
                this.dataType = Types.BIT;
                break;
            case "TINYINT":
                this.dataType = Types.TINYINT;
                break;
            case "SMALLINT":
                this.dataType = Types.SMALLINT;
                break;
            case "INT":
            case "INTEGER":
                this.dataType = Types.INTEGER;
                break;
            case "BIGINT":
            case "LONG":
                this.dataType = Types.BIGINT;
                break;
            case "FLOAT":
                this.dataType = Types.FLOAT;
                break;
            case "REAL":
                this.dataType = Types.REAL;
                break;
            case "DOUBLE":
                this.dataType = Types.DOUBLE;
                break;
            case "NUMERIC":
            case "DECIMAL":
            case "NUMBER":
                this.dataType = Types.NUMERIC;
                break;
            case "CHAR":
                this.dataType = Types.CHAR;
                break;
            case "VARCHAR2":
            case "VARCHAR":
                this.dataType = Types.VARCHAR;
                break;
            case "NVARCHAR2":
            case "NVARCHAR":
                this.dataType = Types.NVARCHAR;
                break;
            case "NCHAR":
                this.dataType = Types.NCHAR;
                break;
            case "LONGVARCHAR":
                this.dataType = Types.LONGVARCHAR;
                break;
            case "LONGNVARCHAR":
                this.dataType = Types.LONGNVARCHAR;
                break;
            case "DATE":
                this.dataType = Types.DATE;
                break;
            case "TIME":
                this.dataType = Types.TIME;
                break;
            case "TIMESTAMP":
            case "DATETIME":
                this.dataType = Types.TIMESTAMP;
                break;
            case "BINARY":
                this.dataType = Types.BINARY;
                break;
            case "VARBINARY":
                this.dataType = Types.VARBINARY;
                break;
            case "LONGVARBINARY":
                this.dataType = Types.LONGVARBINARY;
                break;
            case "BLOB":
                this.dataType = Types.BLOB;
                break;
            case "CLOB":
                this.dataType = Types.CLOB;
                break;
            case "NCLOB":
                this.dataType = Types.NCLOB;
                break;
            default:
                throw new PersistenceException("data type incorrect:" + dataType);
        }
        return this;
    }

    /**
     * Maps a Java class to a java.sql.Types code without changing any column. Calendar and EnumSet
     * are not handled here, so they fall through to OTHER.
     */
    public static int getDataType(Class clazz, PersistenceManager manager) {
        if (clazz == boolean.class || clazz == Boolean.class) {
            return Types.BOOLEAN;
        } else if (clazz == byte.class || clazz == Byte.class) {
            return Types.TINYINT;
        } else if (clazz == short.class || clazz == Short.class) {
            return Types.SMALLINT;
        } else if (clazz == int.class || clazz == Integer.class) {
            return Types.INTEGER;
        } else if (clazz == long.class || clazz == Long.class || clazz == BigInteger.class) {
            return Types.BIGINT;
        } else if (clazz == float.class || clazz == Float.class) {
            return Types.FLOAT;
        } else if (clazz == double.class || clazz == Double.class) {
            return Types.DOUBLE;
        } else if (clazz == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (clazz == char.class || clazz == Character.class) {
            return Types.CHAR;
        } else if (clazz == String.class) {
            return Types.VARCHAR;
        } else if (clazz == java.util.Date.class || clazz == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (clazz == java.sql.Date.class) {
            return Types.DATE;
        } else if (clazz == java.sql.Time.class) {
            return Types.TIME;
        } else if (clazz == byte[].class || clazz == InputStream.class || clazz == Inputable.class) {
            return Types.LONGVARBINARY;
        } else if (clazz == char[].class) {
            return Types.LONGVARCHAR;
        } else if (clazz.isEnum()) {
            try {
                // Enums are stored by their enumerated value type, so the type is resolved again
                // from that value class. manager must be non-null on this path.
                Enumerated enumerated = manager.getEnumerated(clazz);
                Class itemType = enumerated.getValueType();
                return getDataType(itemType, manager);
            } catch (PersistenceException ex) {
                throw new PersistenceRuntimeException(ex);
            }
        } else if (clazz.isArray() && clazz.getComponentType().isEnum()) {
            // Arrays of enums are stored as one number, which suggests a bit set of the chosen
            // constants.
            return Types.NUMERIC;
        } else if (Value.class.isAssignableFrom(clazz)) {
            try {
                Class itemType = DataConvert.getValueType(clazz);
                return getDataType(itemType, manager);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
                // Returns 0 if wrapException returns without throwing.
                return 0;
            }
        } else {
            return Types.OTHER;
        }
    }

    /**
     * Set the data type based on the specified class information.
     *
     * @param type the type of the field.
     */
    public void setDataType(Type type, PersistenceManager manager) {
        // Generic types are reduced to their raw class before the checks below.
        Class clazz = BeanUtils.toClass(type);
        if (clazz == boolean.class || clazz == Boolean.class) {
            dataType = Types.BOOLEAN;
        } else if (clazz == byte.class || clazz == Byte.class) {
            dataType = Types.TINYINT;
        } else if (clazz == short.class || clazz == Short.class) {
            dataType = Types.SMALLINT;
        } else if (clazz == int.class || clazz == Integer.class) {
            dataType = Types.INTEGER;
        } else if (clazz == long.class || clazz == Long.class || clazz == BigInteger.class) {
            dataType = Types.BIGINT;
        } else if (clazz == float.class || clazz == Float.class) {
            dataType = Types.FLOAT;
        } else if (clazz == double.class || clazz == Double.class) {
            dataType = Types.DOUBLE;
        } else if (clazz == BigDecimal.class) {
            dataType = Types.DECIMAL;
        } else if (clazz == char.class || clazz == Character.class) {
            dataType = Types.CHAR;
        } else if (clazz == String.class) {
            dataType = Types.VARCHAR;
        } else if (clazz == java.util.Date.class || clazz == Timestamp.class || clazz == Calendar.class) {
            dataType = Types.TIMESTAMP;
        } else if (clazz == java.sql.Date.class) {
            dataType = Types.DATE;
        } else if (clazz == java.sql.Time.class) {
            dataType = Types.TIME;
        } else if (clazz == byte[].class || clazz == InputStream.class || clazz == Inputable.class) {
            dataType = Types.LONGVARBINARY;
        } else if (clazz == char[].class) {
            dataType = Types.LONGVARCHAR;
        } else if (clazz.isEnum()) {
            try {
                Enumerated enumerated = manager.getEnumerated(clazz);
                Class valueType = enumerated.getValueType();
                // This recursion sets the type from the enum's value class; the branches below
                // then adjust precision to fit the actual values.
                setDataType(valueType, manager);
                if (valueType == String.class) {
                    int len = 0;
                    for (Object value : enumerated.getValues()) {
                        // For string-valued enums, precision is the length of the longest value;
                        // for example values "A" and "ABC" give precision 3.
                        int l = ((String) value).length();
                        if (l > len) {
                            len = l;
                        }
                    }
                    this.precision = len;
                } else if (valueType == int.class || valueType == Integer.class) {
                    // small integer enums fit into a TINYINT with as many digits as the largest absolute value
                    int max = 0;
                    for (Object value : enumerated.getValues()) {
                        // Casting to int assumes every value is a boxed Integer.
                        int abs = (int) value;
                        if (abs < 0) abs = -abs;
                        if (abs > max) max = abs;
                    }
                    // Only a maximum absolute value below 128 narrows the column to TINYINT;
                    // larger values keep the INTEGER type set by the recursion.
                    if (max < 0x80) {
                        this.dataType = Types.TINYINT;
                        if (max < 10) {
                            this.precision = 1;
                        } else if (max < 100) {
                            this.precision = 2;
                        } else {
                            this.precision = 3;
                        }
                    }
                }
            } catch (PersistenceException ex) {
                throw new PersistenceRuntimeException(ex);
            }
        } else if (clazz.isArray() && clazz.getComponentType().isEnum()) {

            Class enumClass = clazz.getComponentType();
            int cnt = DataConvert.getEnumValues(enumClass).length;
            // Precision is ceil(2 * log10(count)). For example, 10 constants give 2 digits and 100
            // constants give 4. A single constant gives 0.
            this.precision = (int) Math.ceil(2 * Math.log10(cnt));
            this.scale = 0;
            dataType = Types.NUMERIC;
        } else if (clazz == EnumSet.class) {
            // The enum class comes from the EnumSet's generic element type, so a raw EnumSet field
            // cannot be resolved here.
            Type gt = BeanUtils.getCollectionElementType(type);
            Class enumClass = BeanUtils.toClass(gt);
            int cnt = DataConvert.getEnumValues(enumClass).length;
            this.precision = (int) Math.ceil(2 * Math.log10(cnt));
            this.scale = 0;
            dataType = Types.NUMERIC;
        } else if (Value.class.isAssignableFrom(clazz)) {
            try {
                Class dataType = DataConvert.getValueType(clazz);
                setDataType(dataType, manager);
            } catch (Exception ex) {
                ExceptionUtils.wrapException(ex);
            }
        } else {
            // Other classes are passed to the manager, which may set the type on this column;
            // OTHER is used only when the manager declines. manager must be non-null here.
            if (!manager.setDataType(this, clazz)) {
                dataType = Types.OTHER;
            }
        }
    }

    /**
     * Return the class information for this fields.
     *
     * @return the class information for this fields.
     */
    public Class getColumnClass() {
        return getClass(dataType);
    }

    /**
     * Maps a Types code to a Java class; this is not the inverse of getDataType. For example,
     * TINYINT maps to Short, NVARCHAR to char[], NUMERIC and CLOB to String, and DATE or TIME to
     * Timestamp.
     */
    public static Class getClass(int type) {
        switch (type) {
            case Types.BOOLEAN:
                return Boolean.class;
            case Types.BIT:
                return Byte.class;
            case Types.TINYINT:
                return Short.class;
            case Types.SMALLINT:
                return Short.class;
            case Types.INTEGER:
                return Integer.class;
            case Types.BIGINT:
                return Long.class;
            case Types.FLOAT:
                return Float.class;
            case Types.REAL:
                return Double.class;
            case Types.DOUBLE:
                return Double.class;
            case Types.DECIMAL:
                return Double.class;
            case Types.CHAR:
                return String.class;
            case Types.VARCHAR:
                return String.class;
            case Types.NVARCHAR:
                return char[].class;
            case Types.NCHAR:
                return char[].class;
            case Types.LONGNVARCHAR:
                return char[].class;
            case Types.DATE:
                return Timestamp.class;
            case Types.TIME:
                return Timestamp.class;
            case Types.TIMESTAMP:
                return Timestamp.class;
            case Types.BINARY:
                return byte[].class;
            case Types.VARBINARY:
                return byte[].class;
            case Types.LONGVARBINARY:
                return byte[].class;
            case Types.BLOB:
                return byte[].class;
            case Types.NCLOB:
                return char[].class;
            default:
                return String.class;
        }
    }

    @Override
    public String toString() {
        return "ColumnInfo{" +
                "columnName='" + columnName + '\'' +
                '}';
    }

    @Override
    public ColumnInfo clone() {
        try {
            // The copy is shallow; all fields are primitives or strings.
            return (ColumnInfo) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

}
