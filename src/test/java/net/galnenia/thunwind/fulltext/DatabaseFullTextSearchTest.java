/*
 * Runs contains(...) over two columns of the TW_FT_NOTE table on a PostgreSQL manager and checks
 * which note ids come back. Three notes are added through one session, and a single OQL string is
 * reused with three search texts. The session is closed in finally whether or not an assertion
 * fails.
 */
package net.galnenia.thunwind.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.galnenia.thunwind.Databases;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * Full-text search without an engine: OQL contains(...) becomes PostgreSQL's own full-text SQL.
 */
class DatabaseFullTextSearchTest {

    @Entity(table = "TW_FT_NOTE", keys = "id")
    public static class Note {
        private int id;
        private String title;
        private String body;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getBody() { return body; }
        public void setBody(String body) { this.body = body; }
    }

    private static Note note(int id, String title, String body) {
        Note note = new Note();
        note.setId(id);
        note.setTitle(title);
        note.setBody(body);
        return note;
    }

    /**
     * Keeps the ids in the order the query returned them, without sorting, so the order by n.id in
     * the OQL is what makes the list comparisons hold.
     */
    private static List<Integer> ids(List<Note> notes) {
        List<Integer> ids = new ArrayList<>();
        for (Note note : notes) {
            ids.add(note.getId());
        }
        return ids;
    }

    @Test
    void searchesEveryFieldOnPostgreSQL() throws Exception {
        PersistenceManager manager = Databases.manager("fulltext-db", "postgresql", "TW_FT_NOTE");
        TableInfo.synchronize(manager, Note.class);
        Session session = manager.getSession();
        try {
            session.add(note(1, "red apple", "green pear"));
            session.add(note(2, "blue sky", "red sun"));
            session.add(note(3, "green tea", null));
            OQLQuery query = session.getOQLQuery();
            // :1 is the one positional parameter, filled by the search text passed with each query
            // call.
            String oql = "select n from " + PersistenceManager.getClassWord(Note.class) + " n where contains(n.title, n.body, :1) order by n.id";
            // the last word of one field and the first of the next stay two words
            assertEquals(List.of(1), ids(query.query(oql, "apple")));
            // a field without a value leaves the others searchable
            assertEquals(List.of(1, 3), ids(query.query(oql, "green")));
            // Only note 2 holds sun, in its body; -apple removes nothing more here, since note 1,
            // the only note with apple, has no sun.
            assertEquals(List.of(2), ids(query.query(oql, "sun -apple")));
        } finally {
            session.close();
        }
    }
}
