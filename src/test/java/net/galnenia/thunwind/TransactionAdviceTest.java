package net.galnenia.thunwind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.commons.aop.aspect.Aspect;
import net.galnenia.commons.aop.transaction.TransactionAdvice;
import net.galnenia.commons.aop.transaction.TransactionPointcut;
import net.galnenia.commons.transaction.BaseTransactionDefine;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.commons.transaction.Transactional;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.Identity;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * Declarative transactions: commons' TransactionAdvice with thunwind's
 * PersistenceTransactionFactory registered as its default factory (as nest's TransactionLoader
 * does from its configuration), on PostgreSQL and on MariaDB (mysql dialect). A transactional
 * method commits when it returns and rolls back when it throws; required_new and not_supported
 * methods keep their writes when the calling transaction rolls back.
 */
class TransactionAdviceTest {

    @Entity(table = "TW_TX_LOG", keys = "id")
    public static class Log {
        private Long id;
        private String name;

        /**
         * log never sets the id, so the identity column is expected to fill it.
         */
        @Identity
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /** Writes rows through the session of the thread, as application code does. */
    public static class Service {
        private final PersistenceManager manager;
        /** The advised instance, for calls that must pass through the advice. */
        Service self;

        public Service() {
            this(null);
        }

        public Service(PersistenceManager manager) {
            this.manager = manager;
        }

        public void log(String name) throws PersistenceException {
            // log closes the session on every call, even inside a transaction. The writes of
            // write("a", "b") still commit together, so this close does not end the transaction's
            // session.
            Session session = manager.getSession();
            try {
                Log log = new Log();
                log.setName(name);
                session.add(log);
            } finally {
                session.close();
            }
        }

        @Transactional
        public void write(String... names) throws PersistenceException {
            for (String name : names) {
                log(name);
            }
        }

        @Transactional
        public void writeAndFail(String name) throws PersistenceException {
            log(name);
            throw new IllegalStateException("failed after writing " + name);
        }

        /** Runs in a transaction of its own (required_new). */
        public void writeApart(String name) throws PersistenceException {
            log(name);
        }

        /** Runs outside any transaction (not_supported). */
        public void writeDirectly(String name) throws PersistenceException {
            log(name);
        }

        @Transactional
        public void writeAndFailAfter(String name, String apart, String directly) throws PersistenceException {
            log(name);
            self.writeApart(apart);
            self.writeDirectly(directly);
            throw new IllegalStateException("failed");
        }
    }

    private static List<String> names(PersistenceManager manager) throws Exception {
        Session session = manager.getSession();
        try {
            List<String> names = new ArrayList<>();
            // Ordering by NAME lets the result be compared with List.of directly.
            for (Object name : session.getSQLQuery().query("select NAME from TW_TX_LOG order by NAME")) {
                names.add((String) name);
            }
            return names;
        } finally {
            session.close();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void declarativeTransactions(String dialect) throws Exception {
        PersistenceManager manager = Databases.manager("advice", dialect, "TW_TX_LOG");
        TableInfo.synchronize(manager, Log.class);

        TransactionAdvice advice = new TransactionAdvice();
        advice.setTransactionFactory("", new PersistenceTransactionFactory());
        // These two methods carry no @Transactional, so they get their modes only from these
        // definitions. Without them, they would join the calling transaction and be rolled back
        // with it.
        advice.addTransaction(Service.class, "writeApart", define(TransactionMode.required_new));
        advice.addTransaction(Service.class, "writeDirectly", define(TransactionMode.not_supported));
        Service target = new Service(manager);
        Service service = new Aspect(advice, new TransactionPointcut()).advice(target, Service.class);
        // A distinct advised instance is what makes calls pass through the advice; calling target
        // directly runs with no transaction.
        assertNotSame(target, service);
        // Calls made inside write go to the target itself and skip the advice. writeAndFailAfter
        // therefore reaches writeApart and writeDirectly through self, so that their own modes
        // apply. If self were left null, that call would throw NullPointerException instead of
        // IllegalStateException.
        target.self = service;

        service.write("a", "b");
        assertEquals(List.of("a", "b"), names(manager));
        // no session is left open on the thread
        assertNull(manager.currentSession());

        assertThrows(IllegalStateException.class, () -> service.writeAndFail("c"));
        // "c" was written inside the transaction, and the throw rolled it back.
        assertEquals(List.of("a", "b"), names(manager));

        assertThrows(IllegalStateException.class, () -> service.writeAndFailAfter("d", "e", "f"));
        // "d" is rolled back with the calling transaction. "e" was committed in a transaction of
        // its own and "f" was written outside any transaction, so both remain.
        assertEquals(List.of("a", "b", "e", "f"), names(manager));
        assertNull(manager.currentSession());

        // a method with no transaction defined runs as it is
        service.log("g");
        assertEquals(List.of("a", "b", "e", "f", "g"), names(manager));
    }

    private static BaseTransactionDefine define(TransactionMode mode) {
        BaseTransactionDefine define = new BaseTransactionDefine();
        define.setMode(mode);
        return define;
    }
}
