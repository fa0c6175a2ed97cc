/*
 * Integration tests that drive FtpClient against a live FTP server on loopback, whose host, port
 * and account come from setting. Each test opens its own client, either through connect or through
 * the pool, and closes it with try-with-resources. filesAndDirectories works inside a directory
 * named uniquely under the home directory that PWD reports, and removes what it made, children
 * before parents. The pool test checks that a closed pooled client goes back to its pool and is
 * handed out again.
 */
package net.galnenia.commons.ftpclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs against an FTP server on loopback (vsftpd, set up by .ci/run): ftp.host, ftp.port,
 * ftp.user and ftp.password as system properties or FTP_HOST... environment variables.
 */
public class FtpClientTest {

    /**
     * The property key is "ftp." plus the name and the environment key is "FTP_" plus the
     * upper-cased name, so "port" looks at ftp.port and then FTP_PORT. An empty string found in
     * either place is returned as is, not replaced by the default.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty("ftp." + name);
        if (value == null) {
            value = System.getenv("FTP_" + name.toUpperCase());
        }
        return value == null ? defaultValue : value;
    }

    private static final String HOST = setting("host", "127.0.0.1");
    /**
     * parseInt runs during class initialisation, so a port setting that is not a number fails
     * every test in the class with NumberFormatException.
     */
    private static final int PORT = Integer.parseInt(setting("port", "2121"));
    private static final String USER = setting("user", "ftptest");
    private static final String PASSWORD = setting("password", "ftptest");

    /**
     * The 5000 ms timeouts are set before connect. Login comes before binary, so the transfer type
     * is set in a logged-in session and byte arrays go through unchanged.
     */
    private FtpClient connect() throws Exception {
        FtpClient client = new FtpClient();
        client.setConnectTimeout(5000);
        client.setReadTimeout(5000);
        client.connect(HOST, PORT);
        client.login(USER, PASSWORD);
        client.binary();
        return client;
    }

    /**
     * The home directory from the PWD reply: 257 "/home/dir" is the current directory.
     */
    private static String home(FtpClient client) throws Exception {
        // The PWD reply carries the path between its first and last double quote, so 257
        // "/home/ftptest" gives /home/ftptest. With no quote at all, substring(0, -1) throws.
        String message = client.cmdAndCheckCompletion("PWD").getMessage();
        return message.substring(message.indexOf('"') + 1, message.lastIndexOf('"'));
    }

    private static List<String> names(List<FtpFile> files) {
        List<String> names = new ArrayList<String>();
        for (FtpFile file : files) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void filesAndDirectories() throws Exception {
        try (FtpClient client = connect()) {
            // The nanoTime suffix gives each run its own directory, so leftovers from a failed run
            // cannot collide with this one.
            String base = home(client) + "/ftptest-" + System.nanoTime();
            String dir = base + "/a/b";

            // mkdirs creates the missing parents a and b. The second call must return false
            // because the whole path already exists.
            assertTrue(client.mkdirs(dir));
            assertFalse(client.mkdirs(dir));

            byte[] data = "hello ftp\n".getBytes(StandardCharsets.UTF_8);
            client.store(dir + "/one.txt", data);
            client.append(dir + "/one.txt", "more\n".getBytes(StandardCharsets.UTF_8));
            // append adds to the end of the file, so it holds 10 bytes of "hello ftp\n" plus 5 of
            // "more\n", which is the 15 that size and getLength must report.
            assertEquals("hello ftp\nmore\n", new String(client.retriveBytes(dir + "/one.txt"), StandardCharsets.UTF_8));
            assertEquals(15, client.size(dir + "/one.txt"));

            FtpFile file = client.getFtpFile(dir + "/one.txt");
            assertEquals(15, file.getLength());
            assertFalse(file.isDirectory());
            // listings carry minutes, so the time is within a day of now
            assertTrue(Math.abs(System.currentTimeMillis() - file.getLastModified()) < 24 * 3600 * 1000L);

            client.rename(dir + "/one.txt", dir + "/two.txt");
            assertTrue(client.exists(dir + "/two.txt"));
            // After the rename the old name is gone, and getFtpFile reports a missing path as null
            // instead of throwing.
            assertNull(client.getFtpFile(dir + "/one.txt"));

            // Listing base/a yields exactly one entry, b, so the listing holds no entries for the
            // directory itself or its parent.
            List<FtpFile> files = client.list(base + "/a");
            assertEquals(1, files.size());
            assertEquals("b", files.get(0).getName());
            assertTrue(files.get(0).isDirectory());
            assertEquals(List.of("two.txt"), names(client.list(dir)));

            // active mode: the server connects back to the client
            client.setMode(FtpMode.PORT);
            client.store(dir + "/three.txt", data);
            assertArrayEquals(data, client.retriveBytes(dir + "/three.txt"));
            // Passive mode is set back so that the rest of the test runs as before.
            client.setMode(FtpMode.PASV);

            // Deleting a missing file raises FtpClientException carrying the server's 550 reply
            // code.
            FtpClientException ex = assertThrows(FtpClientException.class, () -> client.delete(dir + "/missing.txt"));
            assertEquals(550, ex.getErrorCode());

            // a relative path whose parent exists is made under the working directory
            client.cwd(base);
            assertTrue(client.mkdirs("a/c"));
            client.rmdir(base + "/a/c");

            // Files go first, then directories from the deepest up, since each rmdir needs an
            // empty directory.
            client.delete(dir + "/two.txt");
            client.delete(dir + "/three.txt");
            client.rmdir(dir);
            client.rmdir(base + "/a");
            client.rmdir(base);
            assertFalse(client.exists(base));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // connect alone succeeds here; only login with the altered password must fail, and it
        // fails with reply code 530.
        try (FtpClient client = new FtpClient()) {
            client.connect(HOST, PORT);
            FtpClientException ex = assertThrows(FtpClientException.class, () -> client.login(USER, PASSWORD + "x"));
            assertEquals(530, ex.getErrorCode());
        }
    }

    @Test
    public void poolsHandOutLoggedInClientsAndTakeThemBack() throws Exception {
        // The pool is fetched with the same host, port and account that getFtpClient uses below,
        // so its uses list shows the clients handed out to this test.
        FtpClientPool pool = FtpClientPools.getPool(HOST, PORT, USER, PASSWORD);
        Object first;
        try (FtpClient client = FtpClientPools.getFtpClient(HOST, PORT, USER, PASSWORD)) {
            // While the client is open it is the only entry in getUses, and first keeps its
            // underlying object for the identity check below.
            first = pool.getUses().get(0).getObj();
            String path = home(client) + "/pooled-" + System.nanoTime() + ".txt";
            client.store(path, "pooled".getBytes(StandardCharsets.UTF_8));
            assertEquals("pooled", new String(client.retriveBytes(path), StandardCharsets.UTF_8));
            client.delete(path);
        }
        // Closing the client at the end of the try block returns it, which leaves getUses empty.
        assertTrue(pool.getUses().isEmpty());
        try (FtpClient client = FtpClientPools.getFtpClient(HOST, PORT, USER, PASSWORD)) {
            // assertSame proves that the second borrow gets the same underlying object back, so
            // the pooled connection was reused rather than opened again.
            assertSame(first, pool.getUses().get(0).getObj());
        }
    }
}
