/*
 * Checks DefaultLogAnalyser on real pool logs. StringPool is a minimal pool of StringBuilders that
 * takes its log in its constructor from whatever provider is set at that moment. As a result,
 * "strings" writes pool.log and "other" writes other.log in the same temporary folder. The test
 * makes a quick borrow, a 400 ms borrow and one never released. It then expects the analyser to
 * report only the slow one as overtime and the unreleased one by its call site.
 */
package net.galnenia.commons.pool.loganalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.log.PrintableLog;
import net.galnenia.commons.log.RollFilePrintable;
import net.galnenia.commons.pool.Pool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogAnalyseTest {

    /**
     * Frees nothing on release, so borrowing only leaves log lines behind.
     */
    static class StringPool extends Pool<StringBuilder> {
        StringPool(String name) {
            super(name);
            // as ConnectionPool and FtpClientPools do
            setLog(LogManager.getLog(StringPool.class));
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
        // The provider is switched before each constructor because the pool fixes its log there;
        // this gives each pool its own file.
        LogManager.setProvider(new PrintableLog(new RollFilePrintable(file.toString())));
        StringPool pool = new StringPool("strings");
        LogManager.setProvider(new PrintableLog(new RollFilePrintable(dir.resolve("other.log").toString())));
        StringPool other = new StringPool("other");
        LogManager.setProvider(null);

        StringBuilder quick = pool.get();
        pool.release(quick);
        StringBuilder slow = pool.get();
        Thread.sleep(400);
        pool.release(slow);
        // Line of this statement plus one, the pool.get() below, which the analyser names as the
        // unreleased site.
        int leakLine = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        StringBuilder leaked = pool.get();
        other.get();

        DefaultLogAnalyser analyser = new DefaultLogAnalyser();
        // With 300 ms, the 400 ms borrow counts as overtime and the immediate release does not.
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
        // Keys are "class.method:line" with a count per site; one unreleased get is expected
        // there.
        assertEquals(Collections.singletonMap(site, 1), group.getNocloseMap());
        pool.release(leaked);

        // with no timeout nothing counts as overtime
        analyser.setTimeOut(0);
        analyser.start(null);
        analyser.analyse(file.toString());
        analyser.end();
        // With timeout 0 the list is null rather than empty.
        assertNull(analyser.getGroups().get(0).getOvertimes());
    }

    @TempDir
    Path dir;
}
