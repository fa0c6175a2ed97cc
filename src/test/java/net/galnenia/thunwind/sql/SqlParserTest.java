/*
 * Runs portable SQL text through parse, initSql and getSql with a SqlMakeContext of named
 * arguments, then through ParameterizedSql.getNativeSql, which returns the JDBC text and fills the
 * parameter list. A proxy Dialect answers the calls this path makes, and any method outside its
 * switch throws UnsupportedOperationException, which fails the test. The cases cover joins,
 * function mapping, limit rewriting, dropping optional ?name conditions along with a join only
 * they use, operator binding, insert and delete with a missing optional, and syntax error
 * positions. One test exercises AccessDialect directly: function SQL, a type name and stream
 * binding.
 */
package net.galnenia.thunwind.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.dialect.AccessDialect;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.util.BaseNativeFunction;
import net.galnenia.thunwind.util.NativeFunction;
import net.galnenia.thunwind.util.ParameterizedSql;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * Portable SQL through the path PersistenceManager and SQLQuery take: parse, initSql, getSql for
 * the call's arguments, then ParameterizedSql for the JDBC statement.
 */
class SqlParserTest {

    /**
     * A dialect stand-in: "user" is a key word, nvl is coalesce, concat is "||", and a limit is
     * written "limit count offset start".
     */
    private static final Dialect DIALECT = (Dialect) Proxy.newProxyInstance(Dialect.class.getClassLoader(), new Class<?>[]{Dialect.class}, (proxy, method, args) -> {
        // Dispatch is by method name alone, so all overloads of a name share one case.
        switch (method.getName()) {
            case "warpKeyWord":
                // Only "user" is quoted; every other word comes back unchanged.
                return "user".equals(args[0]) ? "\"user\"" : args[0];
            case "isSupportBooleanResult":
            case "isSupportJoin":
                return true;
            case "getNativeFunction":
                if ("nvl".equals(args[0])) return new BaseNativeFunction("coalesce");
                // concat is a lambda that joins its two argument strings with "||".
                if ("concat".equals(args[0])) return (NativeFunction) parameters -> parameters[0] + "||" + parameters[1];
                return new BaseNativeFunction((String) args[0]);
            case "createLimitSql":
                // args[1] is the start and args[2] the count: "LIMIT 10, 20" comes out as "limit
                // 20 offset 10", and a null start drops the offset.
                return ((SelectSqlStruct) args[0]).getSql() + " limit " + args[2] + (args[1] == null ? "" : " offset " + args[1]);
            case "getDeleteSql":
                // A null condition gives a bare "delete from table".
                return "delete from " + args[0] + (args[2] == null ? "" : " where " + args[2]);
            // hashCode and equals are answered by identity so they never fall to the throwing
            // default.
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    });

    /**
     * The same parse context goes to parse and initSql; parameters receives the bound values in
     * placeholder order.
     */
    private static String sql(String text, Map<String, Object> args, List<Object> parameters) throws Exception {
        SqlParseContext parseContext = new SqlParseContext(DIALECT);
        RealSqlExpression expression = SqlParser.INSTANCE.parse(text, parseContext);
        expression.initSql(parseContext);
        String sql = expression.getSql(new SqlMakeContext(args, DIALECT));
        return ParameterizedSql.getNativeSql(sql, args, parameters, DIALECT);
    }

    @Test
    void selectWithJoinFunctionParametersAndLimit() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("age", 30);
        args.put("title", "eng");
        List<Object> parameters = new ArrayList<>();
        // [user] is bracket-quoted, :age is a required argument and ?title an optional one.
        String sql = sql("SELECT u.name, nvl(d.title, 'none') AS title FROM [user] u LEFT JOIN dept d ON u.dept_id = d.id\n"
                + " WHERE u.age > :age AND d.title LIKE ?title || '%' ORDER BY u.name DESC LIMIT 10, 20", args, parameters);
        assertEquals("select u.name,coalesce(d.title,'none') as title from \"user\" u left join dept d on u.dept_id=d.id"
                + " where u.age>? and d.title like (?||'%') order by u.name desc limit 20 offset 10", sql);
        // 30 comes before "eng" because :age precedes ?title in the text.
        assertEquals(List.of(30, "eng"), parameters);
    }

    @Test
    void optionalParameterWithoutArgumentDropsItsConditionAndTheJoinOnlyItNeeded() throws Exception {
        // between is rewritten as a >= and <= pair.
        String text = "select u.name from users u left join dept d on u.dept_id = d.id where d.title = ?title and u.age between :low and :high";
        Map<String, Object> args = new HashMap<>();
        args.put("low", 20);
        args.put("high", 40);
        // Without title, its condition goes, and so does the dept join, which only that condition
        // used.
        assertEquals("select u.name from users u where u.age>=? and u.age<=?", sql(text, args, new ArrayList<>()));
        args.put("title", "eng");
        // With title present, the between pair is parenthesised inside the and.
        assertEquals("select u.name from users u left join dept d on u.dept_id=d.id where d.title=? and (u.age>=? and u.age<=?)",
                sql(text, args, new ArrayList<>()));
    }

    @Test
    void bitwiseOperatorBindsBeforeTheComparison() throws Exception {
        // flags & 4 binds first and becomes bit_and(flags,4), which is then compared with 4.
        assertEquals("select id from users where (bit_and(flags,4))=4", sql("select id from users where flags & 4 = 4", new HashMap<>(), new ArrayList<>()));
    }

    /** Access functions take a compound argument whole, a text column as long as Access allows, a stream whole. */
    @Test
    void accessFunctionsColumnsAndStreams() throws Exception {
        AccessDialect access = new AccessDialect();
        // power(2,3) is written as exp(3*log(2)), with the exponent parenthesised whole.
        assertEquals("exp((3)*log(2))", access.getNativeFunction("power").createSql("2", "3"));
        assertEquals("(a+b) mod (3)", access.getNativeFunction("mod").createSql("a+b", "3"));
        // Truncating to 2 places scales by 100, applies fix and divides back.
        assertEquals("fix((a+b)*100)/100", access.getNativeFunction("trunc").createSql("a+b", "2"));
        assertEquals("varchar(240)", access.getDataTypeName(Types.VARCHAR, 240, 0, false, null));

        // available() tells only what the first stream of the sequence holds
        List<Object> bound = new ArrayList<>();
        // The statement proxy records the third argument of every call made on it.
        PreparedStatement stmt = (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
                new Class<?>[]{PreparedStatement.class}, (proxy, method, args) -> bound.add(args[2]));
        access.fillStatement(stmt, 1, new SequenceInputStream(new ByteArrayInputStream(new byte[3]), new ByteArrayInputStream(new byte[4])), null);
        // 7 is the 3 bytes plus the 4 bytes, so the length covers both streams.
        assertEquals(List.of(7), bound);
    }

    @Test
    void insertLeavesOutAnOptionalValueButDeleteKeepsItsCondition() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("name", "ann");
        List<Object> parameters = new ArrayList<>();
        // The missing ?age drops both the age column and its value.
        assertEquals("insert into users(name) values (?)", sql("insert into users(name, age) values(:name, ?age)", args, parameters));
        assertEquals(List.of("ann"), parameters);
        // delete keeps its condition, and the missing ?age becomes null in it; the stub's
        // getDeleteSql adds "from".
        assertEquals("delete from users where age=null", sql("delete users where age = ?age", args, new ArrayList<>()));
    }

    @Test
    void syntaxErrorReportsRowAndColumn() {
        // Column 13 is the second > in "where age > > 1", counting from 1 on row 2.
        GrammarException ex = assertThrows(GrammarException.class,
                () -> SqlParser.INSTANCE.parse("select name from users\nwhere age > > 1", new SqlParseContext(DIALECT)));
        assertEquals("not matched >", ex.getSimpleMessage());
        assertEquals(2, ex.getRow());
        assertEquals(13, ex.getColumn());
    }
}
