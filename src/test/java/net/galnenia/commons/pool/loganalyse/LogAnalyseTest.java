package net.galnenia.commons.pool.loganalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.pool.Pool;
import net.galnenia.commons.util.DateUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogAnalyseTest {

    /**
     * Writes the pool's info lines as "[info][class.method:line][time] text", where the class,
     * method and line are those of the code that called the pool.
     */
    static class FileLog implements LightLog {
        private final PrintWriter out;

        FileLog(Path file) throws IOException {
            out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8), true);
        }

        @Override
        public void info(String s) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            int i = 0;
            while (!stack[i].getClassName().equals(Pool.class.getName())) {
                i++;
            }
            while (stack[i].getClassName().equals(Pool.class.getName())) {
                i++;
            }
            StackTraceElement e = stack[i];
            out.println("[info][" + e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber() + "]["
                    + DateUtils.toString(new Date(), "yyyy-MM-dd HH:mm:ss.SSS") + "] " + s);
        }

        @Override
        public void error(Throwable th) {
            out.println("[error]" + th);
        }

        @Override
        public void error(String s, Throwable th) {
            out.println("[error]" + s);
        }

        @Override
        public void error(String s, StackTraceElement[] es) {
            out.println("[error]" + s);
        }
    }

    static class StringPool extends Pool<StringBuilder> {
        StringPool(String name, LightLog log) {
            super(name);
            setLog(log);
        }

        @Override
        protected StringBuilder createObject() {
            return new StringBuilder();
        }

        @Override
        protected void freeObject(StringBuilder obj) {
        }
    }

    @Test
    void findsUnclosedAndOvertimeBorrows() throws Exception {
        Path file = dir.resolve("pool.log");
        StringPool pool = new StringPool("strings", new FileLog(file));
        StringPool other = new StringPool("other", new FileLog(dir.resolve("other.log")));

        StringBuilder quick = pool.get();
        pool.release(quick);
        StringBuilder slow = pool.get();
        Thread.sleep(400);
        pool.release(slow);
        int leakLine = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        StringBuilder leaked = pool.get();
        other.get();

        DefaultLogAnalyser analyser = new DefaultLogAnalyser();
        analyser.setTimeOut(300);
        analyser.start("strings");
        // a folder is read file by file; only the lines of the pool "strings" count
        analyser.analyse(dir.toString());
        analyser.end();

        List<LogGroup> groups = analyser.getGroups();
        assertEquals(1, groups.size());
        LogGroup group = groups.get(0);
        assertEquals(1, group.getOvertimes().size());
        assertEquals("strings", group.getOvertimes().get(0).getPool());
        String site = getClass().getName() + ".findsUnclosedAndOvertimeBorrows:" + leakLine;
        assertEquals(Collections.singletonMap(site, 1), group.getNocloseMap());
        pool.release(leaked);

        // with no timeout nothing counts as overtime
        analyser.setTimeOut(0);
        analyser.start(null);
        analyser.analyse(file.toString());
        analyser.end();
        assertNull(analyser.getGroups().get(0).getOvertimes());
    }

    @TempDir
    Path dir;
}
