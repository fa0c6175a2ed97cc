package net.galnenia.commons.util.imp;

import java.util.Date;

import net.galnenia.commons.pool.job.CronTrigger;
import net.galnenia.commons.pool.job.Job;
import net.galnenia.commons.pool.job.ListTrigger;
import net.galnenia.commons.pool.job.Schedule;
import net.galnenia.commons.pool.job.SimpleTrigger;
import net.galnenia.commons.util.Jobs;

/**
 * The Jobs.Schedule over one shared pool.job Schedule. Job handles are pool.job Jobs: an interval
 * gives a SimpleTrigger that first fires at once, a date a ListTrigger that fires once at that
 * time, and a cron expression a CronTrigger. The schedule runs nothing until it is started (by
 * JobInit after the system XML is loaded, or Jobs.start).
 */
public final class DefaultSchedule implements Jobs.Schedule {

    /**
     * Created when the class loads; every caller shares the one Schedule inside it.
     */
    private static final DefaultSchedule INSTANCE = new DefaultSchedule();

    private final Schedule schedule = new Schedule();

    private DefaultSchedule() {
    }

    public static DefaultSchedule getInstance() {
        return INSTANCE;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public void start() {
        schedule.start();
    }

    @Override
    public void run(Runnable runable) {
        schedule.run(runable);
    }

    @Override
    public void addJob(Object job) {
        // Handles must come from this class's createJob; any other object fails the cast with
        // ClassCastException.
        schedule.addJob((Job) job);
    }

    @Override
    public Object createJob(Runnable runable, long interval, String name) {
        return new Job(runable, new SimpleTrigger(interval), name);
    }

    @Override
    public Object createJob(Runnable runable, Date time, String name) {
        return new Job(runable, new ListTrigger(new Date[] { time }), name);
    }

    @Override
    public Object createJob(Runnable runable, String cron, String name) throws Exception {
        return new Job(runable, new CronTrigger(cron), name);
    }

    @Override
    public void removeJob(Object job) {
        // The same cast rule as in addJob applies.
        schedule.removeJob((Job) job);
    }

    @Override
    public Object removeJob(String name) {
        return schedule.removeJob(name);
    }
}
