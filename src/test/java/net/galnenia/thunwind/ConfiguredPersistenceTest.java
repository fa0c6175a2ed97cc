/*
 * Boots the persistence layer the way the configuration files describe, then checks the managers
 * it built and how entity columns reach the databases and the file stores. The static start method
 * drops the test tables on both databases and starts the FastDFS and REST file servers under the
 * JUnit temporary directory. It then puts their clients into Beans.BEANS and writes cyan.xml,
 * thunwind.xml and the charset file into WEB-INF. Only after all of that does it call
 * SystemConfig.load, which reads those files. The tests reach the managers through the static
 * PersistenceManager lookups by name, so every test shares the same managers, servers and
 * temporary directory.
 */
package net.galnenia.thunwind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.commons.file.CommonFileManager;
import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.file.fastdfs.FastDfsClient;
import net.galnenia.commons.file.rest.RestFileServer;
import net.galnenia.commons.util.BeanProvider;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.thunwind.annotation.ColumnDescription;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.meta.TableInfo;
import net.galnenia.thunwind.storage.CommonFileStorage;
import net.galnenia.thunwind.storage.DfsFileStorage;
import stubs.fastdfs.FastDfsServer;

/**
 * thunwind started from its configuration, as a web application starts it: the system XML
 * (cyan.xml) runs PersistenceInit as an init, which reads thunwind.xml with a manager factory of
 * two managers, one on PostgreSQL and one on MariaDB (mysql dialect). The bean provider of the
 * system XML gives the file stores of the columns kept outside their table: a REST file server
 * and the FastDFS stand-in.
 */
class ConfiguredPersistenceTest {

    /** The bean provider of the system XML: the beans put in BEANS, by type. */
    public static class Beans implements BeanProvider {
        /**
         * Keyed by raw class and filled in start before the configuration is loaded. Because the
         * map is static, every instance of the provider sees the same beans.
         */
        static final Map<Class<?>, Object> BEANS = new HashMap<>();

        /**
         * Converts the requested type to its class and returns the bean stored under exactly that
         * class, or null when there is none. The cast is unchecked, so a wrong type only fails
         * where the caller uses the result.
         */
        @Override
        public <T> T get(Type type) {
            return (T) BEANS.get(BeanUtils.toClass(type));
        }

        /**
         * The force flag is ignored: a missing bean still gives null.
         */
        @Override
        public <T> T get(Type type, boolean force) {
            return get(type);
        }

        /**
         * The name is ignored, since there is at most one bean per class.
         */
        @Override
        public <T> T get(Type type, String name) {
            return get(type);
        }

        /**
         * Holds zero or one element, depending on whether a bean is stored for the class.
         */
        @Override
        public <T> List<T> getBeanList(Class<T> c) {
            T bean = get(c);
            return bean == null ? List.of() : List.of(bean);
        }

        /**
         * The single bean is listed under the empty name, which is the same name getBeanNames
         * reports.
         */
        @Override
        public <T> Map<String, T> getBeans(Class<T> c) {
            T bean = get(c);
            return bean == null ? Map.of() : Map.of("", bean);
        }

        @Override
        public <T> List<String> getBeanNames(Class<T> c) {
            return get(c) == null ? List.of() : List.of("");
        }
    }

    /** A document whose body is kept in the REST file store and whose image is kept in FastDFS. */
    @Entity(table = "TW_CFG_DOC", keys = "id")
    public static class Doc {
        private int id;
        private String title;
        private String body;
        private byte[] image;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        /**
         * The test expects the body in the REST file store, as a file under docs named after the
         * key, rather than in the table.
         */
        @CommonFileStorage(path = "/docs")
        public String getBody() { return body; }
        public void setBody(String body) { this.body = body; }
        /** The column holds the path of the file in FastDFS. */
        @DfsFileStorage(extName = "png")
        @ColumnDescription(type = "varchar(200)")
        public byte[] getImage() { return image; }
        public void setImage(byte[] image) { this.image = image; }
    }

    @Entity(table = "TW_CFG_NOTE", keys = "id")
    public static class Note {
        private int id;
        private String text;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    /**
     * Static, so one directory serves the start method and every test in the class. The servers
     * and configuration files live in it for the whole class.
     */
    @TempDir
    static Path temp;
    /**
     * Started in start and stopped in stop. The tests reach the client through Beans.BEANS rather
     * than through this field.
     */
    static FastDfsServer dfs;
    static RestFileServer files;

    @BeforeAll
    static void start() throws Exception {
        // Drops both tables on both databases, so each run starts with none of the rows left by an
        // earlier run.
        for (String dialect : Databases.DIALECTS) {
            Databases.drop(Databases.dataSource(dialect), "TW_CFG_DOC", "TW_CFG_NOTE");
        }
        // The FastDFS server keeps its files under dfs in the temporary directory. Its tracker
        // port is what the client below connects to.
        dfs = FastDfsServer.start(temp.resolve("dfs").toFile());
        // Rooted at files in the temporary directory. The body file is later looked up under
        // files/thunwind/docs.
        files = new RestFileServer(temp.resolve("files").toFile(), "thunwind");
        Beans.BEANS.put(FastDfsClient.class, new FastDfsClient("127.0.0.1:" + dfs.getTrackerPort()));
        // The file service is built on the server's root with the user name thunwind, the same
        // name given to the server.
        Beans.BEANS.put(CommonFileService.class,
                CommonFileManager.getCommonFileService(files.getRoot(), false, Map.of("userName", "thunwind", "password", "thunwindpw")));

        // The configuration files go into web/WEB-INF, and the parent web directory is passed to
        // SystemConfig.load as its third argument.
        Path webInf = Files.createDirectories(temp.resolve("web/WEB-INF"));
        write(webInf.resolve("cyan.xml"), "<cyan>\n"
                + "  <beanProvider type=\"" + Beans.class.getName() + "\"/>\n"
                + "  <init type=\"net.galnenia.thunwind.PersistenceInit\"/>\n"
                + "</cyan>");
        // Declares two managers on the two databases, using the connection values Databases gives.
        // pg is the default, which startsFromConfig checks through a lookup with a null name.
        write(webInf.resolve("thunwind.xml"), "<thunwind>\n"
                + "  <managerFactory default=\"pg\">\n"
                + "    <manager name=\"pg\" dialect=\"postgresql\">\n"
                + "      <dataSource type=\"org.postgresql.ds.PGSimpleDataSource\" url=\"" + Databases.url("postgresql") + "\""
                + " user=\"" + Databases.user("postgresql") + "\" password=\"" + Databases.password("postgresql") + "\"/>\n"
                + "    </manager>\n"
                + "    <manager name=\"mysql\" dialect=\"mysql\">\n"
                + "      <dataSource type=\"org.mariadb.jdbc.MariaDbDataSource\" url=\"" + Databases.url("mysql") + "\""
                + " user=\"" + Databases.user("mysql") + "\" password=\"" + Databases.password("mysql") + "\"/>\n"
                + "    </manager>\n"
                + "  </managerFactory>\n"
                + "</thunwind>");
        // the characters the value encoder writes as escapes
        write(webInf.resolve("thunwind_charset.txt"), "€ü");
        // Must come after every file above has been written and the beans registered, because it
        // reads cyan.xml from the WEB-INF path it is given.
        SystemConfig.load(webInf.toString(), "cyan.xml", webInf.getParent().toString());
    }

    @AfterAll
    static void stop() throws Exception {
        // Only the servers are stopped. The tables stay in the databases until the next run drops
        // them.
        files.stop();
        dfs.close();
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Maps the dialect to a manager name from thunwind.xml: postgresql gives pg, and any other
     * value gives mysql.
     */
    private static PersistenceManager manager(String dialect) throws Exception {
        return PersistenceManager.getManager("postgresql".equals(dialect) ? "pg" : "mysql");
    }

    @Test
    void startsFromConfig() throws Exception {
        PersistenceManagerFactory factory = PersistenceManager.getFactory();
        assertTrue(factory instanceof BasePersistenceManagerFactory);
        // Two managers, as listed in thunwind.xml.
        assertEquals(2, factory.getManagers().size());
        // A null name resolves to the default manager.
        assertSame(factory.getManager("pg"), PersistenceManager.getManager((String) null));
        assertEquals("postgresql", PersistenceManager.getManager("pg").getDialect().getName());
        assertEquals("mysql", PersistenceManager.getManager("mysql").getDialect().getName());
        // the managers without an id generator of their own get the base one
        assertSame(BaseIdGenerator.INSTANCE, PersistenceManager.getManager("mysql").getIdGenerator());
        for (String dialect : Databases.DIALECTS) {
            Session session = manager(dialect).getSession();
            try {
                // The numeric type returned depends on the driver, so the value is read through
                // Number.
                assertEquals(3, ((Number) session.getSQLQuery().queryFirst("values 1 + 2", Map.of())).intValue());
            } finally {
                session.close();
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void columnsInFileStores(String dialect) throws Exception {
        PersistenceManager manager = manager(dialect);
        // Creates or updates the TW_CFG_DOC table from the Doc mapping before any row is written.
        TableInfo.synchronize(manager, Doc.class);
        // The test compares these bytes byte for byte after each round trip through the store.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        // a key of each database, so the runs have files of their own
        int id = "mysql".equals(dialect) ? 2 : 1;
        Session session = manager.getSession();
        String imagePath;
        try {
            Doc doc = new Doc();
            doc.setId(id);
            doc.setTitle("stored apart");
            doc.setBody("the body of the document");
            doc.setImage(png);
            // The checks after the session closes show that this one add writes the title to the
            // table, the body to the REST store and the image to FastDFS.
            session.add(doc);
        } finally {
            session.close();
        }
        // the body is a file named after the key; the column of the image holds its FastDFS path
        File bodyFile = temp.resolve("files/thunwind/docs/" + id).toFile();
        assertEquals("the body of the document", Files.readString(bodyFile.toPath()));
        // Reads the column through plain JDBC, outside the manager, to see the raw stored path
        // instead of the loaded bytes.
        try (Connection connection = Databases.dataSource(dialect).getConnection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("select IMAGE from TW_CFG_DOC where ID=" + id)) {
            rs.next();
            imagePath = rs.getString(1);
        }
        // The test expects a path under group1/ that ends in .png, the extension set by extName.
        assertTrue(imagePath.startsWith("group1/") && imagePath.endsWith(".png"), imagePath);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        ((FastDfsClient) Beans.BEANS.get(FastDfsClient.class)).download(imagePath, stored);
        assertArrayEquals(png, stored.toByteArray());

        session = manager.getSession();
        try {
            // A fresh session loads the row back, filling the body and image from their stores.
            Doc doc = session.load(Doc.class, id);
            assertEquals("stored apart", doc.getTitle());
            assertEquals("the body of the document", doc.getBody());
            assertArrayEquals(png, doc.getImage());

            // the REST file client checks its cached copy by the modification time, which HTTP
            // gives in seconds: the file is written again in a later second
            Thread.sleep(1100);

            // a new image replaces the old file in FastDFS
            doc.setImage(new byte[] { 9, 8, 7 });
            doc.setBody("changed");
            session.update(doc);
            // Without clearing the cache, load could return the cached doc, and the checks would
            // not show what the stores hold.
            session.clearCache();
            Doc changed = session.load(Doc.class, id);
            assertArrayEquals(new byte[] { 9, 8, 7 }, changed.getImage());
            assertEquals("changed", changed.getBody());
            // The old image path no longer has file info, so the update removed the old FastDFS
            // file.
            assertNull(((FastDfsClient) Beans.BEANS.get(FastDfsClient.class)).getFileInfo(imagePath));

            // Deleting the entity also removes the body file, which is checked after the session
            // closes.
            session.delete(changed);
        } finally {
            session.close();
        }
        assertFalse(bodyFile.exists());
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void charsetValueEncoding(String dialect) throws Exception {
        PersistenceManager manager = manager(dialect);
        // The test expects a default encoder to exist once the configuration is loaded.
        CharsetValueEncoder encoder = CharsetValueEncoder.getDefaultEncoder();
        assertNotNull(encoder);
        // Added before the table is synchronized and before any row is written, so the stored text
        // below passes through it.
        manager.addValueEncoder(encoder);
        TableInfo.synchronize(manager, Note.class);
        Session session = manager.getSession();
        try {
            Note note = new Note();
            note.setId(1);
            // The text contains € once and ü twice, the two characters written to the charset
            // file.
            note.setText("12 € für Bücher");
            session.add(note);
            // Clearing the cache makes the load below read the row from the database.
            session.clearCache();
            // stored with the characters of the charset file escaped, read back as written
            assertEquals("12 \\\\u20ac f\\\\u00fcr B\\\\u00fccher",
                    stored(dialect, "select TEXT from TW_CFG_NOTE where ID=1"));
            assertEquals("12 € für Bücher", session.load(Note.class, 1).getText());
            // The OQL parameter is the unescaped text, yet one row matches, so the test expects
            // parameters to be encoded the same way as stored values.
            assertEquals(1, session.getOQLQuery().query("select n from " + PersistenceManager.getClassWord(Note.class) + " n where n.text=:1", "12 € für Bücher").size());
        } finally {
            session.close();
        }
    }

    /**
     * Reads the first column of the first row through plain JDBC, so the raw stored value is seen
     * without the manager's decoding.
     */
    private static String stored(String dialect, String sql) throws Exception {
        try (Connection connection = Databases.dataSource(dialect).getConnection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
