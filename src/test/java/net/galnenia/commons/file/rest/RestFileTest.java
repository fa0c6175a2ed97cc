/*
 * Starts one RestFileServer for user u1 and checks RestFileServlet three ways: raw HTTP requests
 * built by request, DefaultRestFileClient, and CommonFile objects from CommonFileManager. Results
 * are confirmed against the user's folder on disk where possible. All tests share the server and
 * that folder, so each one works under its own top-level path such as /docs, /client or /common.
 */
package net.galnenia.commons.file.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.file.CommonFile;
import net.galnenia.commons.file.CommonFileManager;
import net.galnenia.commons.file.CommonFileService;
import net.galnenia.commons.util.IOUtils;

/**
 * RestFileServlet in Jetty 8 with a users file, used over plain HTTP and through the clients.
 */
public class RestFileTest {
    @TempDir
    static File temp;
    static RestFileServer server;
    static String root;
    static File userRoot;

    @BeforeAll
    static void start() throws Exception {
        server = new RestFileServer(temp, "u1");
        root = server.getRoot();
        userRoot = new File(temp, "u1");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Sends the credentials as the request headers user and password. When a body is given it is
     * written before the connection is returned, so the caller's getResponseCode or getInputStream
     * completes the exchange.
     */
    private static HttpURLConnection request(String method, String path, String password, String contentType, byte[] body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(root + path).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("user", "u1");
        con.setRequestProperty("password", password);
        if (contentType != null) {
            con.setRequestProperty("Content-Type", contentType);
        }
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        return con;
    }

    @Test
    public void servlet() throws Exception {
        // A PUT with type application/x-directory and an empty body creates a directory, including
        // the missing parent docs.
        assertEquals(200, request("PUT", "/docs/sub", "u1pw", "application/x-directory", new byte[0]).getResponseCode());
        assertTrue(new File(userRoot, "docs/sub").isDirectory());

        byte[] hello = "hello".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, request("PUT", "/docs/a.txt", "u1pw", "text/plain", hello).getResponseCode());

        HttpURLConnection get = request("GET", "/docs/a.txt", "u1pw", null, null);
        assertArrayEquals(hello, IOUtils.streamToBytes(get.getInputStream()));

        HttpURLConnection head = request("HEAD", "/docs/a.txt", "u1pw", null, null);
        assertEquals(200, head.getResponseCode());
        // A Content-Length of 5 is the byte length of hello.
        assertEquals("5", head.getHeaderField("Content-Length"));
        assertTrue(head.getHeaderFieldDate("Last-Modified", 0) > 0);
        // A directory is reported with the same content type used to create one.
        assertEquals("application/x-directory", request("HEAD", "/docs", "u1pw", null, null).getHeaderField("Content-Type"));

        // GET on a directory returns a JSON listing that names each entry by its full path.
        String json = new String(IOUtils.streamToBytes(request("GET", "/docs", "u1pw", null, null).getInputStream()), StandardCharsets.UTF_8);
        assertTrue(json.contains("\"/docs/a.txt\""), json);
        assertTrue(json.contains("\"/docs/sub\""), json);

        assertEquals(200, request("DELETE", "/docs/a.txt", "u1pw", null, null).getResponseCode());
        assertEquals(404, request("GET", "/docs/a.txt", "u1pw", null, null).getResponseCode());
        // a non-empty directory cannot be deleted
        assertEquals(403, request("DELETE", "/docs", "u1pw", null, null).getResponseCode());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // Both a write and a read are refused with 401, and the refused write leaves nothing on
        // disk.
        assertEquals(401, request("PUT", "/x.txt", "bad", "text/plain", new byte[] { 1 }).getResponseCode());
        assertEquals(401, request("GET", "/", "bad", null, null).getResponseCode());
        assertFalse(new File(userRoot, "x.txt").exists());
    }

    @Test
    public void defaultClient() throws Exception {
        DefaultRestFileClient client = new DefaultRestFileClient(root + "/", "u1", "u1pw");
        client.mkdirs("/client/dir");
        // A name containing a space must round-trip through upload, getFile, list and download.
        client.uploadFile("/client/b c.txt", new net.galnenia.commons.util.Inputable.ByteInput("data".getBytes(StandardCharsets.UTF_8)));
        RestFile file = client.getFile("/client/b c.txt");
        assertEquals(4, file.getLength());
        assertFalse(file.isDirectory());
        assertTrue(client.getFile("/client/dir").isDirectory());

        List<RestFile> files = client.list("/client");
        // Two entries are listed: the dir folder and b c.txt.
        assertEquals(2, files.size());
        RestFile listed = files.stream().filter(f -> f.getPath().equals("/client/b c.txt")).findFirst().get();
        assertEquals(4, listed.getLength());
        assertTrue(listed.getLastModified() != null);

        RestFileData data = client.downFile("/client/b c.txt");
        assertEquals("data", new String(IOUtils.streamToBytes(data.getInputStream()), StandardCharsets.UTF_8));

        client.deleteOrRmdir("/client/b c.txt");
        assertThrows(java.io.FileNotFoundException.class, () -> client.getFile("/client/b c.txt"));
        // A wrong password makes list fail; any exception type is accepted.
        assertThrows(Exception.class, () -> new DefaultRestFileClient(root, "u1", "bad").list("/"));
    }

    @Test
    public void commonFile() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("userName", "u1");
        args.put("password", "u1pw");
        // false gives a writable service; the same call with true further down gives the read-only
        // one.
        CommonFileService service = CommonFileManager.getCommonFileService(root, false, args);

        CommonFile file = service.getFile("/common/2020/a.txt");
        // The file does not exist yet; writing through openOutputStream and closing the stream
        // creates it along with the 2020 folder.
        assertFalse(file.exists());
        try (OutputStream out = file.openOutputStream()) {
            out.write("first".getBytes(StandardCharsets.UTF_8));
        }
        file = service.getFile("/common/2020/a.txt");
        assertTrue(file.isFile());
        assertEquals(5, file.length());
        assertTrue(file.lastModified() > 0);
        assertEquals("first", new String(file.getInputable().getBytes(), StandardCharsets.UTF_8));

        service.getFile("/common/2020/b.txt").upload("second".getBytes(StandardCharsets.UTF_8));
        CommonFile dir = file.getParent();
        assertEquals("2020", dir.getName());
        CommonFile[] list = dir.list();
        assertEquals(2, list.length);
        assertEquals("second", new String(IOUtils.streamToBytes(dir.getSubFile("b.txt").openInputStream()), StandardCharsets.UTF_8));
        // getSubFile throws FileNotFoundException for a missing name instead of returning a
        // handle.
        assertThrows(java.io.FileNotFoundException.class, () -> dir.getSubFile("none.txt"));

        dir.getSubFile("a.txt").delete();
        // Deleting the last file with deleteWithEmptyParent also removes the 2020 folder, which is
        // empty by then.
        service.getFile("/common/2020/b.txt").deleteWithEmptyParent();
        assertFalse(new File(userRoot, "common/2020").exists());

        CommonFile readOnly = CommonFileManager.getCommonFileService(root, true, args).getFile("/common/c.txt");
        // The read-only service refuses the upload with IOException.
        assertThrows(IOException.class, () -> readOnly.upload(new byte[] { 1 }));
    }
}
