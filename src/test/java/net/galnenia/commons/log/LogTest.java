package net.galnenia.commons.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

    /**
     * Test provider: every log writes "[level] message" lines to one PrintableProvider.
     */
    static class PrintableLogProvider implements LogProvider {
        private final PrintableProvider printables;

        PrintableLogProvider(PrintableProvider printables) {
            this.printables = printables;
        }

        @Override
        public Log getLog(String name) {
            return new AbstractLog() {
                private void print(String level, String s) {
                    Printable p = printables.getPrintable();
                    p.println("[" + level + "] " + s);
                    p.flush();
                }

                public void debug(String s) { print("debug", s); }
                public void info(String s) { print("info", s); }
                public void warn(String s) { print("warn", s); }
                public void warn(Throwable th) { print("warn", th.toString()); }
                public void warn(String s, Throwable th) { print("warn", s + " " + th); }
                public void error(String s) { print("error", s); }
                public void error(Throwable th) { print("error", th.toString()); }
                public void error(String s, Throwable th) { print("error", s + " " + th); }
                public void fatal(String s) { print("fatal", s); }
                public void fatal(Throwable th) { print("fatal", th.toString()); }
                public void fatal(String s, Throwable th) { print("fatal", s + " " + th); }
            };
        }

        @Override
        public Log getLog(Class<?> c) {
            return getLog(c.getName());
        }
    }

    @AfterEach
    void resetProvider() {
        LogManager.setProvider(null);
    }

    @Test
    void defaultLogIsSimpleLogOnConsole() {
        Log log = LogManager.getLog(LogTest.class);
        assertSame(SimpleLog.INSTANCE, log);
        assertSame(SimpleLog.INSTANCE, LogManager.getLog(""));

        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            log.info("hello");
            // A message with a stack goes to the error stream with one "at" line per frame.
            log.error("lost object", new StackTraceElement[] { new StackTraceElement("a.B", "m", "B.java", 7) });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertEquals("hello", outBytes.toString().trim());
        assertTrue(errBytes.toString().startsWith("lost object"));
        assertTrue(errBytes.toString().contains("\tat a.B.m(B.java:7)"));
    }

    @Test
    void rollingFileLogRollsWhenFull(@TempDir Path dir) throws Exception {
        RollFilePrintable roll = new RollFilePrintable(dir.resolve("logs/app.log").toString(), 20);
        LogManager.setProvider(new PrintableLogProvider(roll));
        Log log = LogManager.getLog(LogTest.class);

        log.info("first line of the log");
        File first = dir.resolve("logs/app.log").toFile();
        assertEquals("[info] first line of the log", Files.readAllLines(first.toPath()).get(0));

        // The size is checked at most every 5 minutes; move the last check into the past.
        Field lastTime = RollFilePrintable.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        lastTime.setLong(roll, 0);

        log.error("after the roll");
        File second = dir.resolve("logs/app.2.log").toFile();
        assertEquals("[error] after the roll", new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8).trim());
        assertFalse(Files.readString(first.toPath()).contains("after the roll"));
    }

    @Test
    void fileNamesCarryDateAndNumber() {
        Date date = new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime();
        assertEquals("logs/app-20240131.log", new FileNameFormat("logs/app-{yyyyMMdd}.log").getFileName(date, 1));
        assertEquals("logs/app-20240131.3.log", new FileNameFormat("logs/app-{yyyyMMdd}.log").getFileName(date, 3));
        assertEquals("logs.d/app.2", new FileNameFormat("logs.d/app").getFileName(date, 2));
    }

    @Test
    void rollingFileLogSkipsFullFilesOnStart(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("app.log"), "x".repeat(30));
        Files.writeString(dir.resolve("app.2.log"), "x".repeat(30));
        LogManager.setProvider(new PrintableLogProvider(new RollFilePrintable(dir.resolve("app.log").toString(), 20)));

        LogManager.getLog("job").info("restarted");

        assertEquals("[info] restarted", Files.readString(dir.resolve("app.3.log")).trim());
        assertEquals(30, Files.size(dir.resolve("app.2.log")));
    }
}
