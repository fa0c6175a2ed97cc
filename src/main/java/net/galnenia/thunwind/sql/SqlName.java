package net.galnenia.thunwind.sql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;

/**
 * A name as written: a column ("col", "t.col", "t.*", "*"), a table, an alias or a function name.
 * Each dotted part that is a keyword of the database is wrapped by the dialect when rendered.
 */
public class SqlName extends SimpleSqlExpression {
    private String name;

    public SqlName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Class getType() {
        return null;
    }

    /**
     * The last dotted part: "t.col" gives "col", "t.*" gives "*".
     */
    @Override
    public String getAliasName() {
        // With no dot, lastIndexOf gives -1 and +1 gives 0, so the whole name is returned.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * A qualified name refers to the table (alias) before its last dot, an unqualified one to an
     * unknown table (null key).
     */
    @Override
    public void initLinkParameters(Map<String, List<Set<String>>> tableToParameter, SqlParseContext context) {
        int index = name.lastIndexOf('.');
        // "t.col" gives the key "t", "a.b.col" gives "a.b", and "col" or "*" give null. The value
        // null marks an unconditional reference.
        tableToParameter.put(index < 0 ? null : name.substring(0, index), null);
    }

    @Override
    protected String createSql(SqlMakeContext context) throws PersistenceException {
        return toSql(context.getDialect(), context.getManager());
    }

    @Override
    protected String createTempSql(SqlParseContext context) throws PersistenceException {
        // A name needs no arguments, so it is rendered the same way at parse time.
        return toSql(context.getDialect(), context.getManager());
    }

    private String toSql(Dialect dialect, PersistenceManager manager) throws PersistenceException {
        StringBuilder buffer = new StringBuilder();
        for (String part : name.split("\\.")) {
            if (buffer.length() > 0) {
                buffer.append('.');
            }
            // "*" is never wrapped: "t.*" gives the wrapped t followed by ".*".
            buffer.append("*".equals(part) ? part : dialect.warpKeyWord(part, manager));
        }
        return buffer.toString();
    }
}
