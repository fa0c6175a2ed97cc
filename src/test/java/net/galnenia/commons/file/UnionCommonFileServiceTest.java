/*
 * Builds a CommonFileService from CommonFileServiceFactory groups over one RestFileServer that
 * serves two users, a and b. Each user is rooted in their own folder of the temp directory, so a
 * test can see where an upload landed by looking on disk. A group with a DateCommonFileCondition
 * takes paths whose date falls in its range, and the group with a null condition takes the paths
 * the dated group does not. addItem targets are written before upload returns, while addAsyncItem
 * targets receive their copy in the background. The server is started once for the class and
 * stopped after all tests.
 */
package net.galnenia.commons.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.file.rest.RestFileServer;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.nest.CommonFileServiceFactory;

/**
 * A union file service built by nest's CommonFileServiceFactory over two REST back ends: files
 * dated in 2020 go to "a" (and in the background to "b"), all others to both.
 */
public class UnionCommonFileServiceTest {
    @TempDir
    static File temp;
    static RestFileServer server;

    @BeforeAll
    static void start() throws Exception {
        // Creates the folders a and b under temp and a users file for them.
        server = new RestFileServer(temp, "a", "b");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Builds the login arguments; the password follows the name-plus-pw rule of the server's users
     * file.
     */
    private static Map<String, Object> user(String name) {
        Map<String, Object> args = new HashMap<>();
        args.put("userName", name);
        args.put("password", name + "pw");
        return args;
    }

    private static String read(CommonFile file) throws IOException {
        return new String(file.getInputable().getBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void dateGroups() throws Exception {
        CommonFileServiceFactory factory = new CommonFileServiceFactory();
        // Paths dated inside this range go to a directly and to b in the background.
        CommonFileServiceFactory.Group year2020 = new CommonFileServiceFactory.Group(
                new DateCommonFileCondition(DateUtils.toDate("2020-01-01"), DateUtils.toDate("2021-01-01"), null));
        year2020.addItem(server.getRoot(), user("a"), 1);
        year2020.addAsyncItem(server.getRoot(), user("b"));
        factory.addGroup(year2020);
        CommonFileServiceFactory.Group others = new CommonFileServiceFactory.Group(null);
        others.addItem(server.getRoot(), user("a"), 1);
        others.addItem(server.getRoot(), user("b"), 1);
        factory.addGroup(others);
        CommonFileService service = (CommonFileService) factory.newInstance(CommonFileService.class, null, "files");

        service.getFile("/img/2020/05/01/x.txt").upload("in 2020".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(temp, "a/img/2020/05/01/x.txt").isFile());
        // the background copy to b
        File async = new File(temp, "b/img/2020/05/01/x.txt");
        // Polls up to 100 times at 50 ms, about five seconds, for the background copy to appear.
        for (int i = 0; i < 100 && !async.isFile(); i++) {
            Thread.sleep(50);
        }
        assertTrue(async.isFile());
        assertEquals("in 2020", read(service.getFile("/img/2020/05/01/x.txt")));

        // This path falls outside the dated range, so the null-condition group takes it and writes
        // it to both back ends before upload returns.
        service.getFile("/img/2023/05/01/y.txt").upload("later".getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(temp, "a/img/2023/05/01/y.txt").isFile());
        assertTrue(new File(temp, "b/img/2023/05/01/y.txt").isFile());
        // with one back end's copy gone, the file is read from the other
        assertTrue(new File(temp, "a/img/2023/05/01/y.txt").delete());
        // Repeated reads check that none of them fails, whichever back end is tried first.
        for (int i = 0; i < 5; i++) {
            assertEquals("later", read(service.getFile("/img/2023/05/01/y.txt")));
        }

        // The delete also removes the copy that remains on b.
        service.getFile("/img/2023/05/01/y.txt").delete();
        assertFalse(new File(temp, "b/img/2023/05/01/y.txt").exists());
    }

    @Test
    public void readOnly() throws Exception {
        CommonFileServiceFactory factory = new CommonFileServiceFactory();
        // Read-only makes writes through the service fail with IOException.
        factory.setReadOnly(true);
        // The yyyyMMdd format reads the date from an eight-digit path segment, and this group
        // takes only dates before its upper bound.
        CommonFileServiceFactory.Group group = new CommonFileServiceFactory.Group(new DateCommonFileCondition(null, DateUtils.toDate("2000-01-01"), "yyyyMMdd"));
        group.addItem(server.getRoot(), user("a"), 1);
        factory.addGroup(group);
        CommonFileService service = (CommonFileService) factory.newInstance(CommonFileService.class, null, "files");
        // This path lies inside the group's range, so the IOException comes from the read-only
        // setting and not from a missing group.
        assertThrows(IOException.class, () -> service.getFile("/19991231/z.txt").upload(new byte[] { 1 }));
        // no group takes a path outside the dates
        assertThrows(IOException.class, () -> service.getFile("/20200101/z.txt"));
    }
}
