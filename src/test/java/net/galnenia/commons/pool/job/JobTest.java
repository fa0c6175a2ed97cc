/*
 * Checks the job scheduler two ways: from a job.xml file loaded with the system config, and
 * through the Jobs facade. Counting tasks add to shared counters in COUNTS by key. waitFor polls a
 * counter until it reaches a target or a deadline passes, and exact run counts are asserted
 * afterwards. The first test writes job.xml and a system XML into a temporary root. Loaded, listed
 * in that XML after JobInit, sets systemXmlLoaded to show whether the load actually ran its init
 * entries.
 */
package net.galnenia.commons.pool.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.Jobs;
import net.galnenia.commons.util.SystemConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobTest {

    /**
     * Concurrent map of atomic counters, because tasks increment on scheduler threads while the
     * test thread reads.
     */
    static final Map<String, AtomicInteger> COUNTS = new ConcurrentHashMap<>();

    /**
     * volatile so that the test thread sees the flag when another thread sets it.
     */
    static volatile boolean systemXmlLoaded;

    /** A job.xml task: counts its runs under its key. */
    public static class Count implements Runnable {
        /**
         * Filled through setKey from the key attribute of the task element in job.xml.
         */
        private String key;

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            count(key).incrementAndGet();
        }
    }

    public static class Loaded implements Runnable {
        @Override
        public void run() {
            systemXmlLoaded = true;
        }
    }

    /**
     * computeIfAbsent creates a counter on first use, so a task and the test that name the same
     * key share one counter.
     */
    static AtomicInteger count(String key) {
        return COUNTS.computeIfAbsent(key, k -> new AtomicInteger());
    }

    /**
     * Polls every 20 ms and returns on reaching n or on timeout without failing; the caller's
     * assertions decide the outcome.
     */
    static void waitFor(String key, int n, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (count(key).get() < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @TempDir
    Path root;

    @Test
    void jobXmlTriggersFireTheirTasks() throws Exception {
        String count = Count.class.getName();
        long now = System.currentTimeMillis();
        // Two instants, 1000 and 1500 ms ahead, joined by ';' for the list trigger, which should
        // therefore fire exactly twice.
        String times = DateUtils.toString(new Date(now + 1000), "yyyy-MM-dd HH:mm:ss.SSS") + ";"
                + DateUtils.toString(new Date(now + 1500), "yyyy-MM-dd HH:mm:ss.SSS");
        // The expected runs are: simple with interval 200 and count 3, three runs; once, one run;
        // cron, every second; the unnamed job's parallel group, g1 and g2 once each.
        Files.write(root.resolve("job.xml"), ("<jobs>\n"
                + "  <job name=\"simple\"><task type=\"" + count + "\" key=\"simple\"/>"
                + "<trigger type=\"simple\" interval=\"200\" count=\"3\" left=\"100\" right=\"100\"/></job>\n"
                + "  <job name=\"once\"><task type=\"" + count + "\" key=\"once\"/><trigger type=\"once\"/></job>\n"
                + "  <job name=\"cron\" single=\"true\"><task type=\"" + count + "\" key=\"cron\"/>"
                + "<trigger type=\"cron\" expression=\"* * * * * ?\"/></job>\n"
                + "  <job name=\"list\"><task type=\"" + count + "\" key=\"list\"/>"
                + "<trigger type=\"list\" timeString=\"" + times + "\"/></job>\n"
                + "  <job><task type=\"group\" parallel=\"true\"><tasks>"
                + "<task type=\"" + count + "\" key=\"g1\"/><task type=\"" + count + "\" key=\"g2\"/>"
                + "</tasks></task><trigger type=\"once\"/></job>\n"
                + "</jobs>").getBytes(StandardCharsets.UTF_8));
        // JobInit is started by an <init> of the system XML, and starts the schedule once it is
        // loaded
        Files.write(root.resolve("cyan.xml"), ("<cyan>\n"
                + "  <init type=\"" + JobInit.class.getName() + "\"/>\n"
                + "  <init type=\"" + Loaded.class.getName() + "\"/>\n"
                + "</cyan>").getBytes(StandardCharsets.UTF_8));
        SystemConfig.load(root.toString(), "cyan.xml", root.toString());
        if (!systemXmlLoaded) {
            // the system config of this JVM was loaded before (by another test): only the root
            // moved here, so run the init by hand
            new JobInit().run();
            Jobs.start();
        }

        // Each wait allows 3000 ms, longer than the 1500 ms offset of the last list instant.
        waitFor("simple", 3, 3000);
        waitFor("cron", 1, 3000);
        waitFor("list", 2, 3000);
        waitFor("g2", 1, 3000);
        assertEquals(3, count("simple").get());
        assertTrue(count("cron").get() >= 1);
        assertEquals(2, count("list").get());
        assertEquals(1, count("once").get());
        assertEquals(1, count("g1").get());
        assertEquals(1, count("g2").get());
        // a trigger that is used up drops its job
        Thread.sleep(400);
        // The 400 ms pause spans two simple intervals of 200 ms, so a trigger still active would
        // have added runs.
        assertEquals(3, count("simple").get());
        assertEquals(2, count("list").get());
        assertEquals(1, count("once").get());
    }

    @Test
    void jobsFacadeSchedulesByIntervalDateAndCron() throws Exception {
        // The three addJob forms seen here take a Date for one run, a long interval in ms, or a
        // cron string; the last argument names the job for removeJob.
        Jobs.start();
        Jobs.addJob(() -> count("at").incrementAndGet(), new Date(System.currentTimeMillis() + 200), "at");
        Jobs.addJob(() -> count("every").incrementAndGet(), 100, "every");
        Jobs.addJob(() -> count("cron2").incrementAndGet(), "* * * * * ?", "cron2");
        waitFor("at", 1, 3000);
        waitFor("every", 2, 3000);
        waitFor("cron2", 1, 3000);
        assertEquals(1, count("at").get());
        assertTrue(count("cron2").get() >= 1);

        Jobs.removeJob("every");
        Jobs.removeJob("cron2");
        // The 100 ms pause lets a run already under way finish before sampling; the unchanged
        // count one second later shows the removal held.
        Thread.sleep(100);
        int every = count("every").get();
        Thread.sleep(1000);
        assertEquals(every, count("every").get());
        assertEquals(1, count("at").get());
    }
}
