/*
 * Checks that a DAO interface obtained from the nest container runs its annotated SQL, OQL and
 * operation methods on PostgreSQL. The JUnit test only hands the temporary web root to isolated,
 * which loads this class again in a fresh class loader and calls daoFromNestContainer0 there. That
 * method first runs createManager, which empties the table, registers the manager named dao in a
 * new factory and makes the table from Book. It then runs start, which writes the container's
 * configuration under WEB-INF and loads it through SystemConfig. The DAO it gets inserts three
 * books and is checked by query, paging, transaction and update calls.
 */
package net.galnenia.thunwind.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.BeanContainer;
import net.galnenia.thunwind.BasePersistenceManagerFactory;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.annotation.DAO;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.GetByField;
import net.galnenia.thunwind.annotation.GetByKey;
import net.galnenia.thunwind.annotation.Manager;
import net.galnenia.thunwind.annotation.MapResult;
import net.galnenia.thunwind.annotation.OQL;
import net.galnenia.thunwind.annotation.OQLUpdate;
import net.galnenia.thunwind.annotation.Operation;
import net.galnenia.thunwind.annotation.Optimized;
import net.galnenia.thunwind.annotation.SQL;
import net.galnenia.thunwind.annotation.SQLUpdate;
import net.galnenia.thunwind.meta.DefaultEntityDatabaseMetaParser;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * DAO job on PostgreSQL (PG* environment variables, by default the database galnenia of user
 * galnenia on 127.0.0.1:5432): a DAO interface made by the nest container through
 * ThunwindDaoFactory, whose entities come from InjectableEntityFactory (so an entity may have DAO
 * methods too). The table is made by TableInfo.synchronize from the entity. SystemConfig is one
 * per JVM, so the container runs in a class loader of its own.
 */
class DaoTest {

    /** An entity with a DAO method of its own; only optimized entities come from the entity factory. */
    @Entity(table = "DAO_BOOK", keys = "id")
    @Optimized(true)
    public abstract static class Book {
        private int id;
        private String title;
        private String author;
        private double price;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        /**
         * Placeholder :1 takes the author argument; called on a loaded entity, it counts that
         * author's books.
         */
        @OQL("select count(*) from Book b where b.author=:1")
        public abstract int countBy(String author) throws PersistenceException;
    }

    @DAO
    @Manager("dao")
    public interface BookDao {
        @SQLUpdate("insert into DAO_BOOK(ID,TITLE,AUTHOR,PRICE) values (:id,:title,:author,:price)")
        void insert(int id, String title, String author, double price) throws PersistenceException;

        /**
         * Looks a book up by its single key, id.
         */
        @GetByKey
        Book get(int id) throws PersistenceException;

        /**
         * Takes the keys as a varargs array; the test passes one id.
         */
        @Operation(Operation.LOAD)
        Book load(Object... keys) throws PersistenceException;

        /**
         * With the three test books priced 9.5, 7.0 and 12.0, a minimum of 9.0 gives ids 1 and 3.
         */
        @OQL("select b from Book b where b.price>=:min order by b.id")
        List<Book> costing(double min) throws PersistenceException;

        @OQL("select b from Book b order by b.id")
        List<Book> all() throws PersistenceException;

        @OQL("select count(*) from Book b")
        int count() throws PersistenceException;

        @SQL("select TITLE from DAO_BOOK where ID=:1")
        String titleOf(int id) throws PersistenceException;

        @SQL("select ID,AUTHOR from DAO_BOOK order by ID")
        @MapResult
        List<Map<String, Object>> rows() throws PersistenceException;

        /**
         * Returns a Set, which has no order, so the test copies it into a list and compares sets.
         */
        @GetByField("author")
        Set<Book> byAuthor(String author) throws PersistenceException;

        /**
         * Here :1 is the id and :2 the factor: reprice(1, 2.0) turns 9.5 into 19.0 and reports one
         * row changed.
         */
        @OQLUpdate("update Book b set b.price=b.price*:2 where b.id=:1")
        int reprice(int id, double factor) throws PersistenceException;

        /**
         * Uses JDBC ? placeholders, filled from args in order, and returns the number of rows
         * changed.
         */
        @Operation(Operation.EXECUTENATIVESQL)
        int execute(String sql, Object... args) throws PersistenceException;

        @Operation(Operation.SETPAGESIZE)
        void setPageSize(int pageSize);

        @Operation(Operation.SETPAGENO)
        void setPageNo(int pageNo);

        @Operation(Operation.GETTOTALCOUNT)
        int getTotalCount();

        @Operation(Operation.GETPAGECOUNT)
        int getPageCount();
    }

    @DAO
    public interface BadDao {
        @Operation(Operation.SQLINSERT)
        void insert(int table) throws PersistenceException;
    }

    /**
     * A fresh directory for each run, used as the web root whose WEB-INF holds the generated
     * configuration.
     */
    @TempDir
    Path webRoot;

    @Test
    void daoFromNestContainer() throws Throwable {
        // The method is named as text because it is looked up in the class as loaded by the new
        // loader, not called directly.
        isolated("daoFromNestContainer0", webRoot);
    }

    /**
     * Static and taking one Path, the signature that isolated looks up by reflection.
     */
    static void daoFromNestContainer0(Path webRoot) throws Exception {
        PersistenceManager manager = createManager();
        BeanContainer container = start(webRoot);
        BookDao dao = container.get(BookDao.class);
        // The container keeps one DAO instance and hands it out on each get.
        assertSame(dao, container.get(BookDao.class));

        // Fixed ids 1 to 3; the table was dropped and made again in createManager, so they do not
        // clash with an earlier run.
        dao.insert(1, "Dune", "Herbert", 9.5);
        dao.insert(2, "Emma", "Austen", 7.0);
        dao.insert(3, "Children of Dune", "Herbert", 12.0);

        assertEquals(3, dao.count());
        assertEquals("Dune", dao.get(1).getTitle());
        assertEquals("Emma", dao.load(2).getTitle());
        assertEquals(List.of(1, 3), ids(dao.costing(9.0)));
        assertEquals("Children of Dune", dao.titleOf(3));
        assertEquals("Austen", dao.rows().get(1).get("AUTHOR"));
        assertEquals(Set.of(1, 3), Set.copyOf(ids(new ArrayList<>(dao.byAuthor("Herbert")))));

        // OQL update; the DAO method of an entity
        assertEquals(1, dao.reprice(1, 2.0));
        Book dune = dao.get(1);
        assertEquals(19.0, dune.getPrice());
        // dune comes from the entity factory, so its abstract countBy has a body; its author wrote
        // books 1 and 3, giving 2.
        assertEquals(2, dune.countBy(dune.getAuthor()));

        // one page of the next collection query, then the page settings are gone
        dao.setPageSize(2);
        dao.setPageNo(2);
        assertEquals(List.of(3), ids(dao.all()));
        assertEquals(3, dao.getTotalCount());
        assertEquals(2, dao.getPageCount());
        assertEquals(3, dao.all().size());

        // a DAO call joins the session and transaction open on the thread
        Session session = manager.getSession();
        try {
            Transaction transaction = session.startTransaction();
            dao.insert(4, "Persuasion", "Austen", 8.0);
            assertEquals(4, dao.count());
            transaction.rollback();
        } finally {
            session.close();
        }
        assertEquals(3, dao.count());

        // Prices are now 19.0, 7.0 and 12.0, so only id 2 is below 8.0 and is deleted, leaving 2.
        assertEquals(1, dao.execute("delete from DAO_BOOK where PRICE<?", 8.0));
        assertEquals(2, dao.count());

        // an operation whose parameters fit no SQLQuery method is refused when the class is made
        assertThrows(PersistenceException.class, () -> DaoProxy.getProxy(DefaultDaoParser.getInstance()).createDao(BadDao.class, "dao"));
    }

    /**
     * Sorts ascending, so results from sets and from ordered queries compare equal to a fixed
     * list.
     */
    private static List<Integer> ids(List<Book> books) {
        List<Integer> ids = new ArrayList<>();
        for (Book book : books) {
            ids.add(book.getId());
        }
        ids.sort(null);
        return ids;
    }

    /**
     * Falls back to the given value when the variable is unset or empty.
     */
    private static String env(String name, String value) {
        String s = System.getenv(name);
        return s == null || s.isEmpty() ? value : s;
    }

    private static PersistenceManager createManager() throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setServerNames(new String[] { env("PGHOST", "127.0.0.1") });
        dataSource.setPortNumbers(new int[] { Integer.parseInt(env("PGPORT", "5432")) });
        dataSource.setDatabaseName(env("PGDATABASE", "galnenia"));
        dataSource.setUser(env("PGUSER", "galnenia"));
        dataSource.setPassword(env("PGPASSWORD", "galnenia"));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Dropped so that synchronize below makes the table afresh and each run starts with no
            // rows.
            statement.execute("drop table if exists DAO_BOOK");
        }
        PersistenceManager manager = new PersistenceManager("dao");
        manager.setDataSource(dataSource);
        manager.setDialect("postgresql");
        BasePersistenceManagerFactory factory = new BasePersistenceManagerFactory();
        factory.addManager(manager);
        // Sets the static factory through which the manager is found by the name dao; being
        // static, it belongs to this class loader's copy of PersistenceManager.
        PersistenceManager.setFactory(factory);
        TableInfo.synchronize(manager, Book.class, DefaultEntityDatabaseMetaParser.INSTANCE);
        return manager;
    }

    /**
     * The web application as arachne's PageInit starts it: the system XML names the container,
     * whose nest.xml adds the DAO factory and the entity factory.
     */
    private static BeanContainer start(Path webRoot) throws Exception {
        Path webInf = Files.createDirectories(webRoot.resolve("WEB-INF"));
        // Names BeanContainerFactory as the bean provider, which SystemConfig then returns as a
        // BeanContainer.
        write(webInf.resolve("cyan.xml"), "<cyan><beanProvider type=\"net.galnenia.nest.BeanContainerFactory\"/></cyan>");
        // Registers ThunwindDaoFactory so @DAO interfaces can be got from the container, and makes
        // EntityFactory through the factory named entities.
        write(webInf.resolve("nest.xml"), "<nest>\n"
                + "  <factory-provider type=\"net.galnenia.nest.integration.ThunwindDaoFactory\"/>\n"
                + "  <factory name=\"entities\" type=\"net.galnenia.nest.integration.InjectableEntityFactory\"/>\n"
                + "  <bean class=\"net.galnenia.thunwind.EntityFactory\" factory=\"entities\"/>\n"
                + "</nest>");
        // The arguments are the configuration directory, the file name within it and the web root.
        SystemConfig.load(webInf.toString(), "cyan.xml", webRoot.toString());
        return (BeanContainer) SystemConfig.getInstance().getBeanProvider();
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the static method of this class, loaded with the whole class path in a new class loader,
     * so that it gets a SystemConfig of its own.
     */
    private static void isolated(String method, Path webRoot) throws Throwable {
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = new File(paths[i]).toURI().toURL();
        }
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The parent is the platform loader, not the application one, so this class, SystemConfig
        // and the rest of the class path load anew with their own static state; the loader is
        // closed when the call ends.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(loader);
            // Initializes the class inside the new loader; a DaoTest.class reference here would be
            // the outer copy.
            Method m = Class.forName(DaoTest.class.getName(), true, loader).getDeclaredMethod(method, Path.class);
            m.setAccessible(true);
            m.invoke(null, webRoot);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        } finally {
            // Restores the context loader even when the test fails.
            thread.setContextClassLoader(old);
        }
    }
}
