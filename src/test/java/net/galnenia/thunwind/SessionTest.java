/*
 * Exercises a Session against each dialect named in the value sources. crud maps Dept and Emp,
 * where Emp takes its key from the database and refers to a Dept. It adds, loads, updates, saves,
 * queries by example and deletes rows, then checks the update from a second session. transactions
 * adds rows under committed, rolled back, nested, required_new and not_supported transactions. It
 * counts the surviving rows through count, which opens its own session each time, so it sees only
 * what was written once the test session has closed.
 */
package net.galnenia.thunwind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.galnenia.commons.transaction.Transaction;
import net.galnenia.commons.transaction.TransactionMode;
import net.galnenia.thunwind.annotation.Entity;
import net.galnenia.thunwind.annotation.Identity;
import net.galnenia.thunwind.annotation.ToOne;
import net.galnenia.thunwind.meta.TableInfo;

/**
 * Sessions on PostgreSQL and on MariaDB (mysql dialect): entity CRUD with a to-one reference and
 * a database made key, query by example, transactions (commit, rollback, required_new,
 * not_supported) and nested sessions.
 */
class SessionTest {

    /**
     * Keyed by deptId, which the test sets by hand, unlike Emp's key, which the database makes.
     */
    @Entity(table = "TW_DEPT", keys = "deptId")
    public static class Dept {
        private int deptId;
        private String name;

        public int getDeptId() { return deptId; }
        public void setDeptId(int deptId) { this.deptId = deptId; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /** A to-one reference without columns writes the referenced key columns: DEPTID here. */
    @Entity(table = "TW_EMP", keys = "id")
    public static class Emp {
        private Long id;
        private String name;
        private Double salary;
        private Date hired;
        private Dept dept;
        private LocalDate birthday;

        @Identity
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Double getSalary() { return salary; }
        public void setSalary(Double salary) { this.salary = salary; }
        public Date getHired() { return hired; }
        public void setHired(Date hired) { this.hired = hired; }
        @ToOne
        public Dept getDept() { return dept; }
        public void setDept(Dept dept) { this.dept = dept; }
        public LocalDate getBirthday() { return birthday; }
        public void setBirthday(LocalDate birthday) { this.birthday = birthday; }
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void crud(String dialect) throws Exception {
        PersistenceManager manager = Databases.manager("crud", dialect, "TW_EMP", "TW_DEPT");
        // Makes the database match Emp's mapping before the first session opens.
        TableInfo.synchronize(manager, Emp.class);
        Session session = manager.getSession();
        Dept dept;
        Emp emp;
        try {
            dept = new Dept();
            dept.setDeptId(1);
            dept.setName("R&D");
            session.add(dept);
            // an outer-joined entity without a row is null, and the items after it are still read
            Object[] row = session.getOQLQuery().queryFirst("select e, d.name from " + PersistenceManager.getClassWord(Dept.class) + " d left join "
                    + PersistenceManager.getClassWord(Emp.class) + " e on e.dept.deptId=d.deptId where d.deptId=:1", Object[].class, 1);
            // At this point only the Dept exists, which is why the joined Emp comes back as null.
            assertArrayEquals(new Object[] { null, "R&D" }, row);
            emp = new Emp();
            emp.setName("Ann");
            emp.setSalary(10.5);
            emp.setHired(new Date());
            // The reference points at the Dept already added above; load then reads the Dept's
            // name back through it.
            emp.setDept(dept);
            emp.setBirthday(LocalDate.of(1990, 5, 17));
            session.add(emp);
            assertTrue(emp.getId() > 0);
            // load and get both find the row here; load also returns null for a missing key, as
            // checked after the delete below.
            Emp loaded = session.load(Emp.class, emp.getId());
            assertEquals("Ann", loaded.getName());
            assertEquals("R&D", loaded.getDept().getName());
            assertEquals(LocalDate.of(1990, 5, 17), loaded.getBirthday());
            Emp got = session.get(Emp.class, emp.getId());
            assertEquals(10.5, got.getSalary());
            emp.setSalary(20.0);
            session.update(emp);
            Emp bob = new Emp();
            bob.setName("Bob");
            bob.setSalary(5.0);
            // The second entity has no id yet: the first save inserts it and returns false, the
            // second finds the row, writes the new salary and returns true; the count of 1 below
            // shows no second row was made.
            assertFalse(session.save(bob));
            bob.setSalary(6.0);
            assertTrue(session.save(bob));
            // Clears the session's cache so the example query below reads the row from the
            // database rather than returning the objects held in memory.
            session.clearCache();
            Emp example = new Emp();
            example.setName("Bob");
            // The example sets only name, so that is the one condition; the unset birthday comes
            // back null.
            List<Emp> found = session.query(example);
            assertEquals(1, found.size());
            assertEquals(6.0, found.get(0).getSalary());
            assertNull(found.get(0).getBirthday());
            assertEquals(1, session.count(example));
            assertTrue(session.exists(example));
            session.delete(bob);
            assertFalse(session.exists(example));
            assertNull(session.load(Emp.class, bob.getId()));

            // a key is required, and so is the argument of a ":" parameter
            Session current = session;
            // Emp has a single key, so a call with no key and a delete with two keys are both
            // refused.
            assertThrows(PersistenceException.class, () -> current.load(Emp.class));
            assertThrows(PersistenceException.class, () -> current.delete(Emp.class, 1L, 2L));
            assertThrows(PersistenceException.class,
                    () -> current.getOQLQuery().query("select e from " + PersistenceManager.getClassWord(Emp.class) + " e where e.name=:1", (Object) null));
        } finally {
            session.close();
        }
        // A second session reads back 20.0, showing that the update made in the first session was
        // written by the time that session closed.
        session = manager.getSession();
        try {
            assertEquals(20.0, session.load(Emp.class, emp.getId()).getSalary());
        } finally {
            session.close();
        }
    }

    /**
     * Builds an Emp with no id and no Dept, so add gets the key from the database.
     */
    private static Emp emp(String name, double salary) {
        Emp emp = new Emp();
        emp.setName(name);
        emp.setSalary(salary);
        return emp;
    }

    /**
     * Counts every Emp row, since an empty example sets no condition, in a session of its own that
     * is closed before returning.
     */
    private static int count(PersistenceManager manager) throws Exception {
        Session session = manager.getSession();
        try {
            return session.count(new Emp());
        } finally {
            session.close();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "postgresql", "mysql" })
    void transactions(String dialect) throws Exception {
        PersistenceManager manager = Databases.manager("tx", dialect, "TW_EMP", "TW_DEPT");
        TableInfo.synchronize(manager, Emp.class);
        Session session = manager.getSession();
        try {
            Transaction transaction = session.startTransaction();
            session.add(emp("rolled back", 1));
            // Rolling back discards the first row, so the count below is 0.
            transaction.rollback();
            transaction.close();
            assertEquals(0, session.count(new Emp()));

            transaction = session.startTransaction();
            session.add(emp("committed", 2));
            // a nested session is a view of the open one: it joins the transaction and its close
            // leaves the outer session open
            Session nested = manager.getSession();
            assertNotSame(session, nested);
            assertSame(session.getConnection(), nested.getConnection());
            Transaction joined = nested.startTransaction();
            nested.add(emp("nested", 3));
            // Committing the joined transaction does not end the outer one: both rows are visible
            // to the outer session (count 2), yet the outer rollback below still removes them.
            joined.commit();
            joined.close();
            nested.close();
            assertEquals(2, session.count(new Emp()));

            // required_new works on a connection of its own and commits apart from the outer
            // transaction, which is rolled back afterwards
            Transaction inner = session.startTransaction(TransactionMode.required_new);
            session.add(emp("own transaction", 4));
            inner.commit();
            inner.close();
            // Rolling back the outer transaction removes the committed and nested rows; only the
            // required_new row stays, so count gives 1 after the session closes.
            transaction.rollback();
            transaction.close();
        } finally {
            session.close();
        }
        assertEquals(1, count(manager));

        session = manager.getSession();
        try {
            // only the innermost transaction can be closed
            Transaction outer = session.startTransaction();
            Transaction inner = session.startTransaction(TransactionMode.required_new);
            // The outer close fails while the required_new transaction is still open; closing the
            // inner one first lets the outer be rolled back and closed.
            assertThrows(PersistenceException.class, outer::close);
            inner.close();
            outer.rollback();
            outer.close();

            Transaction transaction = session.startTransaction();
            session.add(emp("outer", 5));
            // not_supported suspends the transaction: its work is written at once
            Transaction suspended = session.startTransaction(TransactionMode.not_supported);
            session.add(emp("autocommit", 6));
            suspended.close();
            // Commit keeps the outer row; together with the not_supported row and the earlier
            // required_new row, three rows remain.
            transaction.commit();
            transaction.close();
        } finally {
            session.close();
        }
        assertEquals(3, count(manager));
    }
}
