/*
 * Indexes Article rows from an in-memory H2 table into a Lucene index under a per-test temporary
 * directory, and checks that OQL contains(...), alone or with price bounds, returns the expected
 * ids. A second test writes documents straight into a PRICES table of the engine and closes that
 * table. Only after that does it run range, equality and count queries, which pin down how
 * exclusive and open bounds behave on double and float fields.
 */
package net.galnenia.thunwind.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.util.Jobs;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.FullText;

/**
 * Full-text job on Lucene: entities saved in H2 are indexed by manager.indexFullText, then OQL
 * contains(...) searches read the matching keys from the index.
 */
class LuceneFullTextEngineTest {

    /**
     * title is tokenized for word search; price is kept whole, and the price conditions compare it
     * as a number.
     */
    @Entity(keys = "id")
    public static class Article {
        private int id;
        private String title;
        private double price;

        public Article() {
        }

        Article(int id, String title, double price) {
            this.id = id;
            this.title = title;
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
        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }
    }

    @TempDir
    Path dir;

    private PersistenceManager createManager() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the database alive once the try block closes its connection; the
        // name differs from the one in the Elasticsearch test, so the two classes do not share a
        // table.
        dataSource.setURL("jdbc:h2:mem:fulltext;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create table ARTICLE (ID int primary key, TITLE varchar(100), PRICE double)");
        }
        // the index generator reads entities in jobs of the shared schedule
        Jobs.start();
        PersistenceManager manager = new PersistenceManager();
        manager.setDataSource(dataSource);
        manager.setDialect("h2");
        manager.setFullTextIndexEngine(new LuceneFullTextEngine(dir.toString()));
        manager.addEntityClass(Article.class);
        return manager;
    }

    private static List<Integer> ids(List<Article> articles) {
        List<Integer> ids = new ArrayList<>();
        for (Article article : articles) {
            ids.add(article.getId());
        }
        // Natural order, so the assertions compare the set of ids and not the order of hits.
        ids.sort(null);
        return ids;
    }

    @Test
    void indexesEntitiesAndSearchesThroughOql() throws Exception {
        PersistenceManager manager = createManager();
        Session session = manager.getSession();
        try {
            session.add(new Article(1, "lucene in action", 5.0));
            session.add(new Article(2, "database systems", 8.5));
            session.add(new Article(3, "lucene and databases", 12.0));
            session.add(new Article(4, "cooking at home", 5.0));

            manager.indexFullText(Article.class);

            OQLQuery query = session.getOQLQuery();
            assertEquals(List.of(1, 3), ids(query.query("select a from Article a where contains(a.title, :1)", "lucene")));
            // "a|b" is either word, "-a" excludes a word
            assertEquals(List.of(1, 2, 3), ids(query.query("select a from Article a where contains(a.title, :1)", "lucene|database")));
            // lucene matches 1 and 3; -action then drops 1.
            assertEquals(List.of(3), ids(query.query("select a from Article a where contains(a.title, :1)", "lucene -action")));
            // conditions joined by "and" are answered by the index; exclusive bounds leave the bound out
            assertEquals(List.of(3), ids(query.query("select a from Article a where contains(a.title, :1) and a.price > :2", "lucene", 5.0)));
            // Article 3 sits exactly on 12.0, so < leaves only 1 at 5.0; in the next line both
            // bounds are inclusive and keep 1 and 3, while 2 lacks lucene.
            assertEquals(List.of(1), ids(query.query("select a from Article a where contains(a.title, :1) and a.price < :2", "lucene", 12.0)));
            assertEquals(List.of(1, 3), ids(query.query("select a from Article a where contains(a.title, :1) and a.price >= :2 and a.price <= :3", "lucene", 5.0, 12.0)));
        } finally {
            session.close();
        }
    }

    private static List<String> keys(LuceneFullTextEngine engine, String table, QueryExpression expression) throws Exception {
        List<String> keys = new ArrayList<>(engine.query(table, null, expression, null, 0, -1).getRecords());
        keys.sort(null);
        return keys;
    }

    @Test
    void exclusiveBoundsOfFloatingRangesLeaveTheBoundOut() throws Exception {
        LuceneFullTextEngine engine = new LuceneFullTextEngine(dir.toString());
        for (int i = 0; i <= 3; i++) {
            // Keys 0 to 3 get price and weight 0, 5, 10 and 15, once as double and once as float.
            engine.index("PRICES", Integer.toString(i), null, List.of(new FullTextTerm("price", i * 5.0, Double.class, false, false, false),
                    new FullTextTerm("weight", i * 5.0f, Float.class, false, false, false)));
        }
        // This close ends indexing into PRICES before any of the searches below run.
        engine.close("PRICES", Collections.<String>singleton(null));

        // The bounds come upper 15.0 then lower 5.0, each with an inclusive flag; exclusive on
        // both sides leaves only 10 (key 2), while inclusive takes 5, 10 and 15 but not 0.
        assertEquals(List.of("2"), keys(engine, "PRICES", new RangQuery("price", Double.class, 15.0, 5.0, false, false)));
        assertEquals(List.of("1", "2", "3"), keys(engine, "PRICES", new RangQuery("price", Double.class, 15.0, 5.0, true, true)));
        assertEquals(List.of("2"), keys(engine, "PRICES", new RangQuery("weight", Float.class, 15f, 5f, false, false)));
        // An inclusive upper and an exclusive lower bound on floats give 10 and 15, keys 2 and 3.
        assertEquals(List.of("2", "3"), keys(engine, "PRICES", new RangQuery("weight", Float.class, 15f, 5f, true, false)));
        assertEquals(List.of("3"), keys(engine, "PRICES", new EqualQuery("price", Double.class, 15.0)));
        // With no upper bound and an exclusive lower bound of 5, the count takes weights 10 and
        // 15.
        assertEquals(2, engine.count("PRICES", null, new RangQuery("weight", Float.class, null, 5f, true, false)));
        // an open lower bound takes zero too
        assertEquals(List.of("0", "1"), keys(engine, "PRICES", new RangQuery("price", Double.class, 5.0, null, true, true)));
    }
}
