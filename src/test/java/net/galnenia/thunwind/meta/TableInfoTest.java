/*
 * Checks that entity classes drive schema synchronization on PostgreSQL and on mysql, using a
 * manager from Databases.manager and TableInfo.synchronize. Each test then opens a session, reads
 * the table back through getTableInfo and checks its columns, keys, indexes and defaults, closing
 * the session in a finally block. The first test syncs Note and then Note2 on the same manager, so
 * the second sync works on the table the first one produced. The second test builds a table by
 * hand that cannot take its key, syncs, repairs the rows and syncs again.
 */
package net.galnenia.thunwind.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.thunwind.Databases;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.annotation.ColumnDescription;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.Index;

/**
 * Schema sync from entities on PostgreSQL and on MariaDB (mysql dialect): the table is created
 * from one entity, then a second entity mapping the same table with one more field adds its
 * column to the existing table, which keeps its rows, widens a column and changes a default.
 */
class TableInfoTest {

    /**
     * Note maps its columns through getter annotations: title is varchar(60), not null and
     * indexed, and id is the key.
     */
    @Entity(table = "TW_SYNC_NOTE", keys = "id")
    public static class Note {
        private int id;
        private String title;
        private Date created;
        private int stock;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        @ColumnDescription(type = "varchar(60)", nullable = false)
        @Index
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public Date getCreated() { return created; }
        public void setCreated(Date created) { this.created = created; }
        /**
         * Default 1 here; the second sync is expected to read back "5" from Note2.
         */
        @ColumnDescription(defaultValue = "1")
        public int getStock() { return stock; }
        public void setStock(int stock) { this.stock = stock; }
    }

    /** The next version of Note: one field more, a wider title and another default stock. */
    @Entity(table = "TW_SYNC_NOTE", keys = "id")
    public static class Note2 extends Note {
        /**
         * PRICE has no counterpart in Note, so only the second sync brings that column in.
         */
        private BigDecimal price;

        /**
         * The override only carries the wider annotation; the value still lives in Note's field.
         */
        @Override
        @ColumnDescription(type = "varchar(120)", nullable = false)
        public String getTitle() { return super.getTitle(); }

        @ColumnDescription(type = "decimal(10,2)")
        public BigDecimal getPrice() { return price; }
        public void setPrice(BigDecimal price) { this.price = price; }

        @Override
        @ColumnDescription(defaultValue = "5")
        public int getStock() { return super.getStock(); }
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void createThenAlter(String dialect) throws Exception {
        PersistenceManager manager = Databases.manager("sync", dialect, "TW_SYNC_NOTE");
        // After this sync the table must have TITLE but no PRICE, which the assertions below
        // check.
        TableInfo.synchronize(manager, Note.class);
        Session session = manager.getSession();
        try {
            TableInfo table = session.getTableInfo("TW_SYNC_NOTE");
            assertNotNull(table.getColumn("TITLE"));
            assertFalse(table.getColumn("TITLE").isNullable());
            assertNull(table.getColumn("PRICE"));
            // Key column names are uppercased before comparing, so either dialect's case passes.
            assertEquals("ID", table.getPrimaryKey().getColumns().get(0).toUpperCase());
            // An index counts if its first column is TITLE in any case.
            assertTrue(table.getIndexs().stream().anyMatch(index -> "TITLE".equalsIgnoreCase(index.getColumns().get(0))));
            Note note = new Note();
            note.setId(1);
            note.setTitle("first");
            note.setCreated(new Date());
            // Row 1 is written under the old mapping so that it can be checked again after the
            // alter.
            session.add(note);
        } finally {
            session.close();
        }

        // Same manager and same table name, so this sync alters the existing table instead of
        // starting afresh.
        TableInfo.synchronize(manager, Note2.class);
        session = manager.getSession();
        try {
            TableInfo table = session.getTableInfo("TW_SYNC_NOTE");
            ColumnInfo price = table.getColumn("PRICE");
            assertNotNull(price);
            // Scale 2 comes from decimal(10,2).
            assertEquals(2, price.getScale());
            // the title is widened and stays not null
            assertEquals(120, table.getColumn("TITLE").getPrecision());
            assertFalse(table.getColumn("TITLE").isNullable());
            // The default is read back as the text "5".
            assertEquals("5", table.getColumn("STOCK").getDefaultValue());
            Note2 note = new Note2();
            note.setId(2);
            note.setTitle("second");
            note.setPrice(new BigDecimal("12.50"));
            session.add(note);
            assertEquals(new BigDecimal("12.50"), session.load(Note2.class, 2).getPrice());
            assertEquals("first", session.load(Note2.class, 1).getTitle());
            // Row 1 was stored before PRICE existed and never got a value, so it loads as null.
            assertNull(session.load(Note2.class, 1).getPrice());
        } finally {
            session.close();
        }
    }

    /** The default sync tries a table again whose sync failed, though its entity has not changed since. */
    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void failedTableIsSyncedAgain(String dialect) throws Exception {
        PersistenceManager manager = Databases.manager("sync", dialect, "TW_SYNC_NOTE", "TABLESYNINFO");
        // The later synchronize(manager) calls name no entity, and Note is made known to the
        // manager first through getEntityMap.
        manager.getEntityMap(Note.class);
        try (Connection connection = Databases.dataSource(dialect).getConnection();
                Statement statement = connection.createStatement()) {
            // Same columns as Note but no primary key, so the sync has to add one.
            statement.execute("create table TW_SYNC_NOTE (ID int, TITLE varchar(60) not null, CREATED timestamp, STOCK int)");
            statement.execute("insert into TW_SYNC_NOTE (ID, TITLE) values (1, 'a'), (1, 'b')");
            // the primary key cannot be added over two rows of one id
            TableInfo.synchronize(manager);
            // Removing the duplicate lets the key be added on the next try.
            statement.execute("delete from TW_SYNC_NOTE where TITLE = 'b'");
        }
        // Note is unchanged since the failed sync, so the key appears only if the failed table is
        // tried again.
        TableInfo.synchronize(manager);
        Session session = manager.getSession();
        try {
            assertNotNull(session.getTableInfo("TW_SYNC_NOTE").getPrimaryKey());
        } finally {
            session.close();
        }
    }
}
