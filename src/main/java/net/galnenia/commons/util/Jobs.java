/*
 * Static entry point for background work that forwards to one replaceable Schedule. When the class
 * loads it tries to take DefaultSchedule's instance; if that throws anything, schedule stays null.
 * In that case the scheduling methods return null or do nothing, except run, which starts a new
 * thread. The addJob overloads that take a Runnable create a job and register it in one step and
 * return the job handle, while runWithQueue uses a separate BaseJobQueue that does not depend on
 * the schedule.
 */
package net.galnenia.commons.util;

import java.util.Date;

import net.galnenia.commons.collections.BaseJobQueue;
import net.galnenia.commons.util.imp.DefaultSchedule;

public final class Jobs {
    private static Schedule schedule;
    /**
     * Public, non-final and independent of schedule; runWithQueue pushes onto it.
     */
    public static BaseJobQueue jobQueue = new BaseJobQueue(10);

    static {
        init();
    }

    /**
     * Catching Throwable keeps a failure to obtain the default schedule from breaking the loading
     * of Jobs itself.
     */
    private static void init() {
        try {
            schedule = DefaultSchedule.getInstance();
        } catch (Throwable ex) {
        }
    }

    private Jobs() {
    }

    public static Schedule getSchedule() {
        return schedule;
    }

    /**
     * Replaces the schedule used by every later call; passing null switches to the no-schedule
     * behaviour.
     */
    public static void setSchedule(Schedule schedule) {
        Jobs.schedule = schedule;
    }

    public static void run(Runnable runable) {
        // Without a schedule each call starts its own new thread.
        if (schedule != null) schedule.run(runable);
        else new Thread(runable).start();
    }

    public static void addJob(Object job) {
        if (schedule != null) schedule.addJob(job);
    }

    /**
     * Creates a job without registering it; pass the result to addJob(Object) to schedule it.
     * Returns null when no schedule is set.
     */
    public static Object createJob(Runnable runable, long interval) {
        if (schedule != null) return schedule.createJob(runable, interval, null);
        return null;
    }

    public static Object createJob(Runnable runable, long interval, String name) {
        if (schedule != null) return schedule.createJob(runable, interval, name);
        return null;
    }

    public static Object createJob(Runnable runable, Date time) throws Exception {
        if (schedule != null) return schedule.createJob(runable, time, null);
        return null;
    }

    public static Object createJob(Runnable runable, Date time, String name) throws Exception {
        if (schedule != null) return schedule.createJob(runable, time, name);
        return null;
    }

    public static Object createJob(Runnable runable, String cron) throws Exception {
        if (schedule != null) return schedule.createJob(runable, cron, null);
        return null;
    }

    public static Object createJob(Runnable runable, String cron, String name) throws Exception {
        if (schedule != null) return schedule.createJob(runable, cron, name);
        return null;
    }

    public static void removeJob(Object job) {
        if (schedule != null) schedule.removeJob(job);
    }

    public static Object removeJob(String name) {
        if (schedule != null) return schedule.removeJob(name);
        return null;
    }

    /**
     * Creates and registers in one step and returns the handle, which can later be given to
     * removeJob(Object).
     */
    public static Object addJob(Runnable runable, long interval) {
        if (schedule != null) {
            Object job = schedule.createJob(runable, interval, null);
            schedule.addJob(job);
            return job;
        }
        return null;
    }

    public static Object addJob(Runnable runable, long interval, String name) {
        if (schedule != null) {
            Object job = schedule.createJob(runable, interval, name);
            schedule.addJob(job);
            return job;
        }
        return null;
    }

    public static Object addJob(Runnable runable, Date time, String name) throws Exception {
        if (schedule != null) {
            Object job = schedule.createJob(runable, time, name);
            schedule.addJob(job);
            return job;
        }
        return null;
    }

    public static Object addJob(Runnable runable, Date time) throws Exception {
        if (schedule != null) {
            Object job = schedule.createJob(runable, time, null);
            schedule.addJob(job);
            return job;
        }
        return null;
    }

    public static Object addJob(Runnable runable, String cron, String name) throws Exception {
        if (schedule != null) {
            Object job = schedule.createJob(runable, cron, name);
            schedule.addJob(job);
            return job;
        }
        return null;
    }

    public static Object addJob(Runnable runable, String cron) throws Exception {
        if (schedule != null) {
            Object job = schedule.createJob(runable, cron, null);
            schedule.addJob(job);
            return job;
        }
        return null;
    }

    /**
     * Delegates to the schedule and does nothing when none is set.
     */
    public static void start() {
        if (schedule != null) schedule.start();
    }

    public static void runWithQueue(Runnable runnable) {
        jobQueue.push(runnable);
    }

    /**
     * Contract a scheduler implementation fills; name may be null, since the unnamed overloads in
     * Jobs pass null.
     */
    public interface Schedule {
        void start();

        void run(Runnable runable);

        void addJob(Object job);

        Object createJob(Runnable runable, long interval, String name);

        Object createJob(Runnable runable, Date time, String name);

        Object createJob(Runnable runable, String cron, String name) throws Exception;

        void removeJob(Object job);

        Object removeJob(String name);
    }
}
