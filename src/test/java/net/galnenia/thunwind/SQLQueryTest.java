package net.galnenia.thunwind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.commons.util.QueryExecutor;
import net.galnenia.commons.util.QueryResult;

/**
 * Portable SQL through the session's SQLQuery (parsed and written again in the dialect's SQL) and
 * a stored procedure call, on PostgreSQL and on MariaDB (mysql dialect).
 */
class SQLQueryTest {

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void portableSql(String dialect) throws Exception {
        PersistenceManager manager = Databases.manager("sql", dialect, "TW_SQL_ITEM");
        DataSource dataSource = Databases.dataSource(dialect);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // The table is made in plain SQL, with no entity class behind it.
            statement.execute("create table TW_SQL_ITEM(ID integer primary key, NAME varchar(40), QTY integer)");
            if ("mysql".equals(dialect)) {
                statement.execute("drop procedure if exists TW_SQL_ADD");
                // The MariaDB procedure returns its sum through an OUT parameter.
                statement.execute("create procedure TW_SQL_ADD(in A integer, in B integer, out S integer) set S = A + B");
            } else {
                // "drop routine" removes a function or a procedure of that name.
                statement.execute("drop routine if exists TW_SQL_ADD");
                // The PostgreSQL procedure returns the select's value through INOUT S, which is
                // why the call passes a null for it.
                statement.execute("create procedure TW_SQL_ADD(A integer, B integer, inout S integer) as 'select A + B' language sql");
            }
        }
        Session session = manager.getSession();
        try {
            SQLQuery query = session.getSQLQuery();
            for (int i = 1; i <= 4; i++) {
                Map<String, Object> values = new HashMap<>();
                values.put("ID", i);
                values.put("NAME", "item" + i);
                values.put("QTY", i * 10);
                query.insert("TW_SQL_ITEM", values);
            }
            // QTY starts as ID * 10; IDs 3 and 4 are raised by one, so ID 4 reads 41.
            assertEquals(2, query.update("update TW_SQL_ITEM set QTY=QTY+:1 where ID>:2", 1, 2));
            assertEquals(41, ((Number) query.queryFirst("select QTY from TW_SQL_ITEM where ID=:1", 4)).intValue());

            // the portable SQL is written in the dialect's own: functions, concatenation, paging
            assertEquals("ITEM2-x", query.queryFirst("select upper(NAME) || '-x' from TW_SQL_ITEM where ID=:id", Map.of("id", 2)));
            // After the update QTY is 10, 20, 31 and 41; between 15 and 35 leaves IDs 2 and 3.
            List<Map> rows = query.query("select ID, NAME from TW_SQL_ITEM where QTY between :1 and :2 order by ID", Map.class, 15, 35);
            assertEquals(2, rows.size());
            assertEquals("item3", rows.get(1).get("NAME"));
            // rows listed into a typed array take the array's element type
            assertArrayEquals(new String[] { "2", "item2" }, query.query("select ID, NAME from TW_SQL_ITEM where ID=:1", String[].class, 2).get(0));
            // Size 3, page 2 over four names in descending order: item4 to item2 fill page 1,
            // item1 is alone on page 2.
            QueryResult<Object> page = query.query("select NAME from TW_SQL_ITEM order by ID desc", 3, 2, Map.of());
            assertEquals(4, page.getTotalCount());
            assertEquals(List.of("item1"), page.getRecords());
            // the portable existence test
            assertTrue(query.exists("exists TW_SQL_ITEM where NAME=:1", "item4"));
            assertFalse(query.exists("exists TW_SQL_ITEM where NAME=:1", "item9"));

            // a map written by key, then inserted when no row has the key
            assertTrue(query.insertOrUpdate("TW_SQL_ITEM", Map.of("NAME", "renamed"), Map.of("ID", 1)));
            // No row has ID 5, so the map is inserted and the call returns false; the update above
            // returned true.
            assertFalse(query.insertOrUpdate("TW_SQL_ITEM", Map.of("NAME", "item5"), Map.of("ID", 5)));
            assertEquals("renamed", query.queryFirst("select NAME from TW_SQL_ITEM where ID=:1", 1));
            // Removing the inserted row leaves the four rows from the start.
            assertEquals(1, query.delete("TW_SQL_ITEM", "NAME=:1", "item5"));
            assertEquals(4, ((Number) query.queryFirst("select count(*) from TW_SQL_ITEM")).intValue());

            // the procedure's parameters come from the database; its one OUT value is returned (a
            // PostgreSQL procedure has INOUT in its place, which takes a null argument)
            assertEquals(7, ((Number) query.call("TW_SQL_ADD", null, false, 3, 4, null)).intValue());
        } finally {
            session.close();
        }

        // the generic query executor over the manager: a session for each query
        QueryExecutor executor = new PersistenceSQLExecutor(manager, Map.class);
        // Each query opens and closes a session of its own, so no session is current afterwards.
        List<?> rows = executor.query("select ID, NAME from TW_SQL_ITEM where ID<:max order by ID", Map.of("max", 3));
        assertEquals(2, rows.size());
        assertEquals("item2", ((Map<?, ?>) rows.get(1)).get("NAME"));
        // ID below 3 gives IDs 1 and 2; ID 1 was renamed by insertOrUpdate.
        assertEquals(List.of("renamed", "item2"), executor.query("select NAME from TW_SQL_ITEM where ID<:max order by ID", Map.of("max", 3), String.class));
        assertNull(manager.currentSession());
    }
}
