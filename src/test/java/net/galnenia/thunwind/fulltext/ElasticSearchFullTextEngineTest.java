/*
 * Drives full-text indexing and search end to end against the local ElasticSearchServer. Article
 * rows go into an in-memory H2 table through a session, manager.indexFullText sends them to the
 * server, and OQL contains(...) queries, alone or joined with price and category conditions, must
 * return the expected ids. A second test calls the engine directly to cover negated items in an
 * and-list, deletion and an unknown table. Each test gets its own server, started before it and
 * closed after it.
 */
package net.galnenia.thunwind.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.galnenia.commons.util.Jobs;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.FullText;
import stubs.elasticsearch.ElasticSearchServer;

/**
 * Full-text job on Elasticsearch (the stand-in server on loopback): entities saved in H2 are
 * indexed by manager.indexFullText, then OQL contains(...) searches read the matching keys from
 * the server.
 */
class ElasticSearchFullTextEngineTest {

    @Entity(keys = "id")
    public static class Article {
        private int id;
        private String title;
        private String category;
        private double price;

        public Article() {
        }

        Article(int id, String title, String category, double price) {
            this.id = id;
            this.title = title;
            this.category = category;
            this.price = price;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        @FullText
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @FullText(tokenized = false)
        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        @FullText(tokenized = false)
        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }

    private ElasticSearchServer server;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 gives a new server on a free port for each test, so indices written by one test
        // are gone when the next one starts.
        server = ElasticSearchServer.start(0);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    private PersistenceManager createManager() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after the try block closes its only
        // connection, so ARTICLE still exists when the manager connects later.
        dataSource.setURL("jdbc:h2:mem:esfulltext;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table ARTICLE (ID int primary key, TITLE varchar(100), CATEGORY varchar(20), PRICE double)");
        }
        // the index generator reads entities in jobs of the shared schedule
        Jobs.start();
        ElasticSearchFullTextEngineFactory factory = new ElasticSearchFullTextEngineFactory();
        factory.setServer("http://127.0.0.1:" + server.getPort());
        PersistenceManager manager = new PersistenceManager();
        manager.setDataSource(dataSource);
        manager.setDialect("h2");
        manager.setFullTextIndexEngine(factory.create());
        manager.addEntityClass(Article.class);
        return manager;
    }

    private static List<Integer> ids(List<Article> articles) {
        List<Integer> ids = new ArrayList<>();
        for (Article article : articles) {
            ids.add(article.getId());
        }
        // A null comparator sorts by natural Integer order, so the assertions compare which ids
        // match, not the order the search returned them in.
        ids.sort(null);
        return ids;
    }

    @Test
    void indexesEntitiesAndSearchesThroughOql() throws Exception {
        PersistenceManager manager = createManager();
        Session session = manager.getSession();
        try {
            session.add(new Article(1, "lucene in action", "search", 5.0));
            session.add(new Article(2, "database systems", "db", 8.5));
            session.add(new Article(3, "lucene and databases", "search", 12.0));
            session.add(new Article(4, "cooking at home", "food", 5.0));
            // more matches than the server returns when no size is asked for
            for (int i = 11; i <= 22; i++) {
                session.add(new Article(i, "note " + i, "notes", i));
            }

            manager.indexFullText(Article.class);

            OQLQuery query = session.getOQLQuery();
            String contains = "select a from Article a where contains(a.title, :1)";
            assertEquals(List.of(1, 3), ids(query.query(contains, "lucene")));
            // "a|b" is either word, "-a" excludes a word
            assertEquals(List.of(1, 2, 3), ids(query.query(contains, "lucene|database")));
            // Article 1 has action in its title, so only 3 remains.
            assertEquals(List.of(3), ids(query.query(contains, "lucene -action")));
            // Twelve notes, ids 11 to 22, match; that is two more than the server's default page
            // of ten, so this holds only if the engine does not stop at the first page.
            assertEquals(12, query.query(contains, "note").size());
            // conditions joined by "and" are answered by the server; exclusive bounds leave the bound out
            assertEquals(List.of(3), ids(query.query(contains + " and a.price > :2", "lucene", 5.0)));
            // Article 3 costs exactly 12.0, so < drops it; in the next line both bounds are
            // inclusive, so 1 at 5.0 and 3 at 12.0 both stay.
            assertEquals(List.of(1), ids(query.query(contains + " and a.price < :2", "lucene", 12.0)));
            assertEquals(List.of(1, 3), ids(query.query(contains + " and a.price >= :2 and a.price <= :3", "lucene", 5.0, 12.0)));
            // The search matches 1, 2 and 3; <> 5.0 then removes article 1.
            assertEquals(List.of(2, 3), ids(query.query(contains + " and a.price <> :2", "lucene|database", 5.0)));
            // The search matches 1, 3 and 4; se% keeps category search (1 and 3) and drops food
            // (4).
            assertEquals(List.of(1, 3), ids(query.query(contains + " and a.category like :2", "lucene|cooking", "se%")));
        } finally {
            session.close();
        }
    }

    private static List<String> keys(FullTextEngine engine, String table, QueryExpression expression) throws Exception {
        List<String> keys = new ArrayList<>(engine.query(table, null, expression, null, 0, -1).getRecords());
        keys.sort(null);
        return keys;
    }

    @Test
    void andListsLeaveOutNegatedItemsAndDeletedDocuments() throws Exception {
        FullTextEngine engine = new ElasticSearchFullTextEngineFactory("http://127.0.0.1:" + server.getPort(), false).create();
        for (int i = 1; i <= 3; i++) {
            List<FullTextTerm> terms = List.of(new FullTextTerm("price", i * 5.0, Double.class, false, false, false));
            // initIndex is called on every pass for the same table, so the test also expects a
            // repeated call for PRICES to succeed.
            engine.initIndex("PRICES", -1, terms);
            engine.index("PRICES", Integer.toString(i), null, terms);
        }

        List<QueryExpression> items = new ArrayList<>();
        // As the assertions show, the bounds come upper then lower, each with its own inclusive
        // flag: 15.0 and 5.0, both inclusive, take prices 5, 10 and 15, and the negated equality
        // drops 10, leaving keys 1 and 3.
        items.add(new RangQuery("price", Double.class, 15.0, 5.0, true, true));
        items.add(new EqualQuery("price", Double.class, 10.0).not());
        assertEquals(List.of("1", "3"), keys(engine, "PRICES", new AndListQuery(items)));
        // With both bounds exclusive, only key 2's price of 10.0 lies strictly between.
        assertEquals(List.of("2"), keys(engine, "PRICES", new RangQuery("price", Double.class, 15.0, 5.0, false, false)));

        engine.delete("PRICES", "2", null);
        // deleting again finds nothing and is no error
        engine.delete("PRICES", "2", null);
        // Key 2 is gone, so an open upper bound with an inclusive lower bound of 5.0 counts prices
        // 5.0 and 15.0.
        assertEquals(2, engine.count("PRICES", null, new RangQuery("price", Double.class, null, 5.0, true, true)));
        // a table never indexed has no matches
        assertEquals(List.of(), keys(engine, "NOTHING", new EqualQuery("price", Double.class, 5.0)));
    }
}
