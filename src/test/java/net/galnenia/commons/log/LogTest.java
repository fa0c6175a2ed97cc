/*
 * Checks logging through LogManager: the console default, a rolling file log behind a provider,
 * and how log file names are built. LogManager holds one provider for the whole JVM, so
 * resetProvider runs after every test and sets it back to null. Without that reset, a file
 * provider set by one test would still be in use in the next.
 */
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

    @AfterEach
    void resetProvider() {
        // With a null provider, getLog returns SimpleLog.INSTANCE again, as
        // defaultLogIsSimpleLogOnConsole expects.
        LogManager.setProvider(null);
    }

    @Test
    void defaultLogIsSimpleLogOnConsole() {
        Log log = LogManager.getLog(LogTest.class);
        // The default hands out the same instance for a class and for any name, even "".
        assertSame(SimpleLog.INSTANCE, log);
        assertSame(SimpleLog.INSTANCE, LogManager.getLog(""));

        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            // Both streams are captured and restored in finally, so a failing log call cannot
            // leave other tests writing into these buffers.
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            log.info("hello");
            // A message with a stack goes to the error stream with one "at" line per frame.
            log.error("lost object", new StackTraceElement[] { new StackTraceElement("a.B", "m", "B.java", 7) });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // info goes to standard output, and error goes to the error stream.
        assertEquals("hello", outBytes.toString().trim());
        assertTrue(errBytes.toString().startsWith("lost object"));
        assertTrue(errBytes.toString().contains("\tat a.B.m(B.java:7)"));
    }

    @Test
    void rollingFileLogRollsWhenFull(@TempDir Path dir) throws Exception {
        // A size limit of 20, which the first line alone passes, so the file counts as full after
        // one write.
        RollFilePrintable roll = new RollFilePrintable(dir.resolve("logs/app.log").toString(), 20);
        LogManager.setProvider(new PrintableLog(roll));
        Log log = LogManager.getLog(LogTest.class);

        // The line number of this statement plus one is the line of the log.info call below, which
        // must appear in the logged caller. Keep the two statements next to each other.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        log.info("first line of the log");
        File first = dir.resolve("logs/app.log").toFile();
        // the level, the caller's class, method and line, the time
        String text = Files.readAllLines(first.toPath()).get(0);
        // The expected line shape is [level][class.method:line][time] followed by the message.
        assertTrue(text.startsWith("[info][" + getClass().getName() + ".rollingFileLogRollsWhenFull:" + line + "]["), text);
        assertTrue(text.endsWith("] first line of the log"), text);

        // The size is checked at most every 5 minutes; move the last check into the past.
        Field lastTime = RollFilePrintable.class.getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        // Resetting the private field makes the next write check the size and roll. This depends
        // on the field being named lastTime.
        lastTime.setLong(roll, 0);

        log.error("after the roll");
        // The second file gets ".2" inserted before the extension.
        File second = dir.resolve("logs/app.2.log").toFile();
        assertTrue(new String(Files.readAllBytes(second.toPath()), StandardCharsets.UTF_8).trim().endsWith("] after the roll"));
        assertFalse(Files.readString(first.toPath()).contains("after the roll"));
    }

    @Test
    void fileNamesCarryDateAndNumber() {
        Date date = new GregorianCalendar(2024, Calendar.JANUARY, 31).getTime();
        // The part in braces is formatted with the date. Number 1 adds nothing, and a higher
        // number goes before the extension.
        assertEquals("logs/app-20240131.log", new FileNameFormat("logs/app-{yyyyMMdd}.log").getFileName(date, 1));
        assertEquals("logs/app-20240131.3.log", new FileNameFormat("logs/app-{yyyyMMdd}.log").getFileName(date, 3));
        // Without an extension the number goes at the end; the dot in the directory name is not
        // taken as an extension.
        assertEquals("logs.d/app.2", new FileNameFormat("logs.d/app").getFileName(date, 2));
    }

    @Test
    void rollingFileLogSkipsFullFilesOnStart(@TempDir Path dir) throws Exception {
        // Both existing files are already over the limit of 20, so on start the log skips past
        // them to app.3.log and leaves app.2.log at 30 bytes.
        Files.writeString(dir.resolve("app.log"), "x".repeat(30));
        Files.writeString(dir.resolve("app.2.log"), "x".repeat(30));
        LogManager.setProvider(new PrintableLog(new RollFilePrintable(dir.resolve("app.log").toString(), 20)));

        LogManager.getLog("job").info("restarted");

        assertTrue(Files.readString(dir.resolve("app.3.log")).trim().endsWith("] restarted"));
        assertEquals(30, Files.size(dir.resolve("app.2.log")));
    }
}
