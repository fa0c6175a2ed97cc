/*
 * Exercises FastDfsClient against a local FastDfsServer that is started on the class's temp
 * directory and reached through its tracker port. One test walks a file through upload, download,
 * the cache, file info, metadata and delete, then checks the errors raised after deletion. The
 * other test checks that an unknown group is refused. Both tests share the client and the server,
 * and the server is closed after them.
 */
package net.galnenia.commons.file.fastdfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.util.Inputable;
import stubs.fastdfs.FastDfsServer;

/**
 * FastDfsClient, with connections from FastDfsPools, against the tracker+storage stand-in.
 */
public class FastDfsClientTest {
    @TempDir
    static File temp;
    static FastDfsServer server;
    static FastDfsClient client;

    @BeforeAll
    static void start() throws Exception {
        server = FastDfsServer.start(temp);
        client = new FastDfsClient("127.0.0.1:" + server.getTrackerPort());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    public void uploadDownloadMetadataDelete() throws Exception {
        // larger than the memory part of CacheData, so it goes through a temp file
        byte[] content = new byte[300 * 1024];
        // A fixed seed makes the content the same on every run.
        new Random(1).nextBytes(content);
        // A null group leaves the choice of group to the server; the returned path carries the
        // group, a storage path and the extension.
        String path = client.upload(null, new Inputable.ByteInput(content), "jpg");
        assertTrue(path.startsWith("group1/M00/") && path.endsWith(".jpg"), path);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.download(path, out);
        assertArrayEquals(content, out.toByteArray());
        // FastDfsFileCaches must hand back the same bytes as a direct download.
        assertArrayEquals(content, FastDfsFileCaches.getCacheData(client, path).getBytes());

        FastDfsFileInfo info = client.getFileInfo(path);
        CRC32 crc = new CRC32();
        crc.update(content);
        assertEquals(content.length, info.getFileSize());
        // The CRC32 the server reports is compared with one computed locally over the same bytes.
        assertEquals(crc.getValue(), info.getCrc32());

        // true replaces all metadata and false merges into it, so width and height are both
        // present after the second call, and the third call with true drops width.
        client.setMetadata(path, new Metadatas("width", "100"), true);
        client.setMetadata(path, new Metadatas("height", "50"), false);
        Metadatas metadatas = client.getMetadata(path);
        assertEquals("100", metadatas.getValue("width"));
        assertEquals("50", metadatas.getValue("height"));
        client.setMetadata(path, new Metadatas("author", "me"), true);
        assertNull(client.getMetadata(path).getValue("width"));

        // A null extension is accepted.
        String small = client.upload("group1", new Inputable.ByteInput("hi".getBytes()), null);
        ByteArrayOutputStream out2 = new ByteArrayOutputStream();
        client.download(small, out2);
        assertEquals("hi", out2.toString());

        client.delete(path);
        // After the delete, getFileInfo returns null instead of throwing, while download, delete
        // and the cache throw FastDfsException.
        assertNull(client.getFileInfo(path));
        assertThrows(FastDfsException.class, () -> client.download(path, new ByteArrayOutputStream()));
        assertThrows(FastDfsException.class, () -> client.delete(path));
        assertThrows(FastDfsException.class, () -> FastDfsFileCaches.getCacheData(client, path));
        // the connections stay usable after those errors
        client.delete(small);
    }

    @Test
    public void unknownGroupIsRefused() {
        assertThrows(NonfatalFastDfsException.class, () -> client.upload("group9", new Inputable.ByteInput(new byte[1]), "txt"));
    }
}
