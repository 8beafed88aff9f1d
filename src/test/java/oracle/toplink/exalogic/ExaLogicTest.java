/*
 * Runs the example persistence unit through EclipseLink with varied properties, then checks what
 * deployment leaves on the session and the SQL each batch-writing mechanism writes. factory gives
 * every factory its own database and routes that session's log into log. commit, persist and rows
 * drive that database and read it back. shape turns the writes logged since the last clear into a
 * letter string for the tests to compare. Each test clears log after its setup, so only the commit
 * under test is shaped.
 */
package oracle.toplink.exalogic;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.OptimisticLockException;
import javax.persistence.Persistence;
import javax.persistence.RollbackException;

import oracle.toplink.exalogic.batch.DynamicParameterizedBatchWritingMechanism;
import oracle.toplink.exalogic.batch.DynamicParameterizedHybridBatchWritingMechanism;
import oracle.toplink.exalogic.example.Employee;
import oracle.toplink.exalogic.example.Main;

import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.sessions.server.Server;
import org.junit.After;
import org.junit.Test;

/**
 * The tuner and the mechanisms as a JPA application runs them: through EclipseLink, on the example's
 * persistence unit, against the database stand-in.
 */
public class ExaLogicTest {
    /**
     * Only ever grows across all tests, so each factory's URL names a database no earlier factory
     * used.
     */
    static int databases;
    /**
     * Every factory the current test creates; close shuts them all after it.
     */
    List<EntityManagerFactory> factories = new ArrayList<EntityManagerFactory>();
    /** The SQL log of the last factory. */
    List<String> log = new ArrayList<String>();

    EntityManagerFactory factory(Object... properties) {
        Map<String, Object> map = new HashMap<String, Object>();
        // For example, the third factory made in the run gets jdbc:standin:test2.
        map.put("javax.persistence.jdbc.url", "jdbc:standin:test" + databases++);
        // Properties come as key, value pairs, so the count must be even or the last key reads
        // past the array.
        for (int index = 0; index < properties.length; index += 2) {
            map.put((String)properties[index], properties[index + 1]);
        }
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("exalogic", map);
        this.factories.add(factory);
        SessionLog sqlLog = new AbstractSessionLog() {
            public void log(SessionLogEntry entry) {
                log.add(formatMessage(entry));
            }
        };
        // The level admits the SQL, bind and batch lines that shape and the bind parsing read.
        sqlLog.setLevel(SessionLog.FINER);
        // Replacing the session's log sends its messages only into log.
        session(factory).setSessionLog(sqlLog);
        return factory;
    }

    static Server session(EntityManagerFactory factory) {
        return JpaHelper.getServerSession(factory);
    }

    static void commit(EntityManagerFactory factory, Consumer<EntityManager> work) {
        EntityManager manager = factory.createEntityManager();
        manager.getTransaction().begin();
        work.accept(manager);
        manager.getTransaction().commit();
        manager.close();
    }

    static List<String> rows(EntityManagerFactory factory) {
        EntityManager manager = factory.createEntityManager();
        List<String> rows = Main.rows(manager);
        manager.close();
        return rows;
    }

    static void persist(EntityManager manager, long first, long last) {
        for (long id = first; id <= last; id++) {
            manager.persist(new Employee(id, "e" + id));
        }
    }

    @After
    public void close() {
        for (EntityManagerFactory factory : this.factories) {
            factory.close();
        }
    }

    /**
     * The SQL log of the writes, one letter a statement: "[" and "]" around a batch, whose JDBC
     * batch logs its SQL once and whose block logs it once a call.
     */
    String shape() {
        StringBuilder shape = new StringBuilder();
        for (String line : this.log) {
            if (line.startsWith("Begin batch") || line.startsWith("End Batch")) {
                // The first letter alone tells the two markers apart: 'B' opens a batch and the
                // other closes it.
                shape.append(line.startsWith("B") ? "[" : "]");
            } else if (line.matches("(?s)(INSERT|UPDATE|DELETE) .*")) {
                shape.append(line.charAt(0));
            }
        }
        // Clearing makes the next call see only later writes.
        this.log.clear();
        return shape.toString();
    }

    /**
     * Persists employees 1 to 3, then in one commit changes two, deletes one and persists three.
     */
    String mixedCommit(EntityManagerFactory factory) {
        commit(factory, manager -> persist(manager, 1, 3));
        // Drops the setup inserts so the shape covers only the second commit.
        this.log.clear();
        commit(factory, manager -> {
            manager.find(Employee.class, 1L).setName("x");
            manager.find(Employee.class, 2L).setName("y");
            manager.remove(manager.find(Employee.class, 3L));
            persist(manager, 4, 6);
        });
        // Rows read id, name, version: 1 and 2 rose to version 2, 3 is gone, and 4 to 6 start at
        // version 1.
        assertEquals(Arrays.asList("[1, x, 2]", "[2, y, 2]", "[4, e4, 1]", "[5, e5, 1]", "[6, e6, 1]"), rows(factory));
        return shape();
    }

    @Test
    public void preDeployDefaultsKeepTheUsersValue() {
        Map<String, Object> properties = factory("eclipselink.cache.size.default", "5").getProperties();
        String[] expected = {"eclipselink.weaving.eager", "true", "eclipselink.cache.size.default", "5",
            "eclipselink.cache.query-results", "true", "eclipselink.order-updates", "true",
            "eclipselink.jdbc.batch-writing", "JDBC", "eclipselink.persistence-context.close-on-commit", "true",
            "eclipselink.persistence-context.flush-mode", "Commit", "eclipselink.ddl-generation.index-foreign-keys", "true",
            "eclipselink.memory.free-metadata", "true"};
        for (int index = 0; index < expected.length; index += 2) {
            // The key is the failure message; the cache size must stay the user's 5 while every
            // other key holds its default.
            assertEquals(expected[index], expected[index + 1], properties.get(expected[index]));
        }
    }

    @Test
    public void deployCachesAllStatementsOfADriverLogin() {
        assertTrue(session(factory()).getLogin().shouldCacheAllStatements());
    }

    @Test
    public void postDeployInstallsHybridOnlyOnOracleWithoutABatchWritingSetting() {
        assertEquals(DynamicParameterizedHybridBatchWritingMechanism.class, session(factory()).getPlatform().getBatchWritingMechanism().getClass());
        // An explicit batch-writing setting, or a non-Oracle target on the next line, each leave
        // EclipseLink's own mechanism, shown as null.
        assertNull(session(factory("eclipselink.jdbc.batch-writing", "JDBC")).getPlatform().getBatchWritingMechanism());
        assertNull(session(factory("eclipselink.target-database", "Database")).getPlatform().getBatchWritingMechanism());
    }

    @Test
    public void hybridSendsShortRunsInABlockBeforeTheJdbcBatch() {
        // With threshold 3 the run of two updates falls short and goes to a block logged per call,
        // while the three inserts reach it and form a JDBC batch logged once; the delete is logged
        // outside any batch.
        assertEquals("[UU][I]D", mixedCommit(factory("toplink.batch-writing.dynamic-threshold", 3)));
    }

    @Test
    public void thresholdAsADecimalStringMovesARunIntoTheBlockAndANonNumberIsRefused() {
        // At "4" the three inserts fall short too, so all six calls are logged inside one block.
        assertEquals("[UUIIID]", mixedCommit(factory("toplink.batch-writing.dynamic-threshold", "4")));
        try {
            factory("toplink.batch-writing.dynamic-threshold", "abc");
            fail();
        } catch (RuntimeException exception) {
            // The refusal's message names the threshold property.
            assertTrue(exception.getMessage().contains(DynamicParameterizedHybridBatchWritingMechanism.BATCH_THRESHOLD_PROPERTY));
        }
    }

    @Test
    public void blockIsSplitAtTheBatchWritingSize() {
        // Threshold 10 makes every run short, yet the updates and inserts land in separate blocks
        // and the delete stands alone, the split the test ties to the size of 200.
        assertEquals("[UU][III]D", mixedCommit(factory("toplink.batch-writing.dynamic-threshold", 10, "eclipselink.jdbc.batch-writing.size", "200")));
    }

    @Test
    public void forAllWritesARunInsideTheBlock() {
        EntityManagerFactory factory = factory("eclipselink.jdbc.batch-writing", DynamicParameterizedBatchWritingMechanism.class.getName());
        commit(factory, manager -> {
            manager.persist(new Employee(1, "Ann"));
            // Numbers the rows in the order they are written.
            manager.createNativeQuery("ALTER TABLE EMPLOYEE ADD WRITTEN NUMBER GENERATED BY DEFAULT AS IDENTITY").executeUpdate();
        });
        this.log.clear();
        commit(factory, manager -> {
            manager.find(Employee.class, 1L).setName("Ann changed");
            manager.persist(new Employee(2, "Bob"));
            manager.persist(new Employee(3, null));
            manager.persist(new Employee(4, "Dan"));
        });
        // The ids in the order the inserts were queued, as their binds were logged.
        List<String> queued = new ArrayList<String>(Arrays.asList("1"));
        for (String line : this.log) {
            if (line.matches("(?s)\\s*bind => \\[\\d+,.*")) {
                queued.add(line.replaceAll("(?s)\\s*bind => \\[(\\d+),.*", "$1"));
            }
        }
        // Must come after the bind loop, since shape clears log.
        assertEquals("[UIII]", shape());
        assertEquals(Arrays.asList("[1, Ann changed, 2]", "[2, Bob, 1]", "[3, null, 1]", "[4, Dan, 1]"), rows(factory));
        EntityManager manager = factory.createEntityManager();
        // WRITTEN numbers rows as they are inserted, so equal lists prove the block wrote the
        // inserts in the order they were queued.
        assertEquals(queued, manager.createNativeQuery("SELECT TO_CHAR(ID) FROM EMPLOYEE ORDER BY WRITTEN").getResultList());
        manager.close();
    }

    @Test
    public void staleUpdateIsRefusedAloneAndInABlock() {
        EntityManagerFactory factory = factory("toplink.batch-writing.dynamic-threshold", 10);
        commit(factory, manager -> persist(manager, 1, 3));
        // The first round commits the stale update alone, the second with another update and an
        // insert beside it.
        for (boolean alone : new boolean[] {true, false}) {
            EntityManager stale = factory.createEntityManager();
            stale.getTransaction().begin();
            Employee employee = stale.find(Employee.class, 1L);
            // A second manager commits employee 1 first, raising its version so the stale copy no
            // longer matches.
            commit(factory, manager -> manager.find(Employee.class, 1L).setName("other " + alone));
            employee.setName("stale");
            if (!alone) {
                stale.find(Employee.class, 2L).setName("y");
                stale.persist(new Employee(4, "e4"));
            }
            this.log.clear();
            try {
                stale.getTransaction().commit();
                fail();
            } catch (RollbackException exception) {
                assertTrue(exception.getCause() instanceof OptimisticLockException);
            }
            // Alone the update is logged outside any batch; beside the other writes, all three sit
            // in one block.
            assertEquals(alone ? "U" : "[UUI]", shape());
            stale.close();
        }
        // Employee 1 reaches version 3 through the two other commits, 2 keeps version 1 and 4 is
        // absent, so nothing of the failed block stays.
        assertEquals(Arrays.asList("[1, other false, 3]", "[2, e2, 1]", "[3, e3, 1]"), rows(factory));
    }

    @Test
    public void moreSameSqlCallsThanAJdbcBatchHoldsAreEachWrittenOnce() {
        // Null means no batch-writing setting, which on this unit installs the hybrid mechanism.
        for (String mechanism : new String[] {null, DynamicParameterizedBatchWritingMechanism.class.getName()}) {
            EntityManagerFactory factory = mechanism == null ? factory() : factory("eclipselink.jdbc.batch-writing", mechanism);
            commit(factory, manager -> manager.persist(new Employee(1, "e")));
            this.log.clear();
            commit(factory, manager -> {
                manager.find(Employee.class, 1L).setName("changed");
                persist(manager, 2, 102);
            });
            // The update is logged alone; the 101 inserts fill one JDBC batch, logged once, and
            // the one left over is logged on its own.
            assertEquals("U[I]I", shape());
            commit(factory, manager -> {
                for (Employee employee : manager.createQuery("SELECT e FROM Employee e", Employee.class).getResultList()) {
                    employee.setName(employee.getName() + " changed");
                }
            });
            List<String> rows = rows(factory);
            assertEquals(102, rows.size());
            assertEquals("[1, changed changed, 3]", rows.get(0));
            // Version 2 for ids 2 to 102, with version 3 for employee 1, shows each row written
            // once per commit, none lost or repeated past the batch's end.
            for (int id = 2; id <= 102; id++) {
                assertEquals("[" + id + ", e" + id + " changed, 2]", rows.get(id - 1));
            }
        }
    }
}
