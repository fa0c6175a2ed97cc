package net.galnenia.thunwind;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import net.galnenia.thunwind.meta.ColumnInfo;

/**
 * Reads, binds and describes Java types that JDBC does not know by itself. The getValue methods
 * return null when the type is not handled and Null.Object when the column holds SQL NULL.
 */
public interface JdbcDataConverter {

    /**
     * The index is the 1-based JDBC column index. The manager is passed on to converters that need
     * it.
     */
    Object getValue(ResultSet rs, int index, Class type, PersistenceManager manager) throws PersistenceException, SQLException;

    /**
     * This works like the ResultSet form, but reads an OUT parameter of a stored call.
     */
    Object getValue(CallableStatement cstmt, int index, Class type, PersistenceManager manager) throws PersistenceException, SQLException;

    /**
     * Binds the value; false when the value is not handled.
     */
    boolean fillStatement(PreparedStatement stmt, int index, Object value, PersistenceManager manager) throws PersistenceException, SQLException;

    /**
     * Sets the column type for the Java type; false when the type is not handled.
     */
    boolean setDataType(ColumnInfo columnInfo, Class type, PersistenceManager manager);
}
