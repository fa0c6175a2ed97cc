/*
 * Runs one parameterized test per database that starts from empty tables, adds entities with no
 * key set and checks the keys that appear on them. Databases.manager drops the five tables and
 * SEQUENCES and installs a new factory. On PostgreSQL the named sequence is dropped as well. Only
 * then are the tables synchronized, so identity and sequence numbering both begin anew and keys
 * from consecutive adds can be compared by plus one.
 */
package net.galnenia.thunwind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.Generatable;
import net.galnenia.thunwind.annotation.Identity;
import net.galnenia.thunwind.annotation.Snowflake;
import net.galnenia.thunwind.annotation.TimeMillis;
import net.galnenia.thunwind.annotation.UUID;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * Keys made when an entity is added, on PostgreSQL and on MariaDB (mysql dialect): by the
 * database (identity), by the id producers (uuid, timemillis, snowflake), and by BaseIdGenerator
 * (a database sequence on PostgreSQL, the SEQUENCES table on MariaDB).
 */
class IdGenerationTest {

    @Entity(table = "TW_ID_DOC", keys = "id")
    public static class Doc {
        private Long id;
        private String name;

        /**
         * A Long, so the key stays null until the add fills it in.
         */
        @Identity
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    @Entity(table = "TW_ID_UUID", keys = "id")
    public static class UuidDoc {
        private String id;

        @UUID
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
    }

    @Entity(table = "TW_ID_MILLIS", keys = "id")
    public static class MillisDoc {
        private Long id;

        @TimeMillis
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }

    @Entity(table = "TW_ID_SNOW", keys = "id")
    public static class SnowDoc {
        private Long id;

        @Snowflake
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
    }

    @Entity(table = "TW_ID_SEQ", keys = "id")
    public static class SeqDoc {
        private Integer id;

        /**
         * Names the numbering that keys come from. The session's getId uses the same name further
         * down.
         */
        @Generatable(name = "TW_ID_SEQ_NO")
        public Integer getId() { return id; }
        public void setId(Integer id) { this.id = id; }
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void generatedKeys(String dialect) throws Exception {
        // Dropping SEQUENCES restarts the counters kept there on MariaDB. The factory set here
        // also makes this manager the global one.
        PersistenceManager manager = Databases.manager("ids", dialect, "TW_ID_DOC", "TW_ID_UUID", "TW_ID_MILLIS", "TW_ID_SNOW", "TW_ID_SEQ", "SEQUENCES");
        if ("postgresql".equals(dialect)) {
            try (Connection connection = Databases.dataSource(dialect).getConnection(); Statement statement = connection.createStatement()) {
                // Only PostgreSQL keeps the numbering as a database sequence. A sequence is not a
                // table, so it is not in the list above.
                statement.execute("drop sequence if exists TW_ID_SEQ_NO");
            }
        }
        // Every table must exist before the session adds rows to it.
        for (Class<?> type : new Class<?>[] { Doc.class, UuidDoc.class, MillisDoc.class, SnowDoc.class, SeqDoc.class }) {
            TableInfo.synchronize(manager, type);
        }
        Session session = manager.getSession();
        try {
            Doc first = new Doc();
            first.setName("first");
            session.add(first);
            Doc second = new Doc();
            second.setName("second");
            session.add(second);
            assertNotNull(first.getId());
            // Two identity keys from an empty table, added one after the other: the test expects
            // them to differ by exactly one.
            assertEquals(first.getId() + 1, second.getId());

            UuidDoc uuid = new UuidDoc();
            session.add(uuid);
            // The test expects a 32-character key, and a load by that key finds the row.
            assertEquals(32, uuid.getId().length());
            assertNotNull(session.load(UuidDoc.class, uuid.getId()));

            long before = System.currentTimeMillis();
            MillisDoc millis = new MillisDoc();
            session.add(millis);
            // 13 digits of the time in milliseconds and three random ones
            assertEquals(before, millis.getId() / 1000, 1000);

            SnowDoc snow1 = new SnowDoc();
            session.add(snow1);
            SnowDoc snow2 = new SnowDoc();
            session.add(snow2);
            // Only the order is checked: the later snowflake key is larger.
            assertTrue(snow2.getId() > snow1.getId());

            // Three adds in a row draw three numbers from TW_ID_SEQ_NO.
            SeqDoc[] seqs = new SeqDoc[3];
            for (int i = 0; i < seqs.length; i++) {
                seqs[i] = new SeqDoc();
                session.add(seqs[i]);
            }
            assertEquals(seqs[0].getId() + 1, seqs[1].getId());
            assertEquals(seqs[1].getId() + 1, seqs[2].getId());
            // the same numbering through the session
            assertEquals(seqs[2].getId() + 1, session.getId("TW_ID_SEQ_NO", -1, Integer.class));
            // An example object with no values set counts every row of the table, which is three
            // here.
            assertEquals(3, session.count(new SeqDoc()));
        } finally {
            session.close();
        }
    }
}
