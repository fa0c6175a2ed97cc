package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A constant written into the SQL as it is: a number, a quoted string, or one of the shared
 * constants. UNCERTAIN ("#") stands for an operand whose optional parameter has no argument.
 */
public class SqlConst extends SimpleSqlExpression {
    /**
     * The shared constants are recognised by identity in setPosition, so a new SqlConst with the
     * same text is not one of them and does keep a position.
     */
    public static final SqlConst TRUE = new SqlConst("true", boolean.class);
    public static final SqlConst FALSE = new SqlConst("false", boolean.class);
    /**
     * NULL and NOTNULL have no type (null), unlike TRUE and FALSE.
     */
    public static final SqlConst NULL = new SqlConst("null", null);
    public static final SqlConst NOTNULL = new SqlConst("not null", null);
    public static final SqlConst UNCERTAIN = new SqlConst("#", null);

    private final String sql;
    private final Class type;

    public SqlConst(String sql, Class type) {
        this.sql = sql;
        this.type = type;
    }

    @Override
    public String toString() {
        return sql;
    }

    @Override
    public Class getType() {
        return type;
    }

    /**
     * The shared constants are used by every parse, so they keep no position.
     */
    @Override
    public void setPosition(int row, int column) {
        if (this != TRUE && this != FALSE && this != NULL && this != NOTNULL && this != UNCERTAIN) {
            super.setPosition(row, column);
        }
    }

    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
    }

    @Override
    protected String createSql(SqlMakeContext context) {
        return sql;
    }

    /**
     * The text needs no arguments, so it is known at parse time and is returned unchanged.
     */
    @Override
    protected String createTempSql(SqlParseContext context) {
        return sql;
    }
}
