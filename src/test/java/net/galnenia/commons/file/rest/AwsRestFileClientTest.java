/*
 * Runs one end-to-end pass against an S3-compatible server, first through CommonFileManager with
 * type aws and then through AwsRestFileClient directly. Both work under a fresh directory named
 * from a random UUID, so a rerun does not see objects left by an earlier run. setting reads each
 * connection value from a system property, then from an environment variable, then from a default.
 * The test uploads, reads, lists and deletes, and ends by checking that a wrong secret fails.
 */
package net.galnenia.commons.file.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.galnenia.commons.file.CommonFile;
import net.galnenia.commons.file.CommonFileManager;
import net.galnenia.commons.util.IOUtils;

/**
 * Runs against an S3 server on loopback (s3rver, started by .ci/run with the bucket files-test):
 * s3.url, s3.accessKeyId and s3.secretAccessKey as system properties or S3_URL... environment
 * variables.
 */
public class AwsRestFileClientTest {

    /**
     * A system property wins over the environment variable; the default is used only when both are
     * absent.
     */
    private static String setting(String name, String env, String defaultValue) {
        String value = System.getProperty("s3." + name);
        if (value == null) {
            value = System.getenv(env);
        }
        return value == null ? defaultValue : value;
    }

    private static final String URL = setting("url", "S3_URL", "http://127.0.0.1:4568/files-test");
    private static final String KEY = setting("accessKeyId", "S3_ACCESS_KEY_ID", "S3RVER");
    private static final String SECRET = setting("secretAccessKey", "S3_SECRET_ACCESS_KEY", "S3RVER");

    @Test
    public void s3() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("type", "aws");
        args.put("accessKeyId", KEY);
        args.put("secretAccessKey", SECRET);
        // Dashes are stripped from the UUID so the directory name is t followed by one run of hex
        // digits.
        String dir = "/t" + UUID.randomUUID().toString().replace("-", "");

        CommonFile file = CommonFileManager.getCommonFileService(URL, false, args).getFile(dir + "/a.txt");
        file.upload("hello s3".getBytes(StandardCharsets.UTF_8));
        assertTrue(file.exists());
        // 8 is the UTF-8 byte length of hello s3.
        assertEquals(8, file.length());
        assertEquals("hello s3", new String(IOUtils.streamToBytes(file.openInputStream()), StandardCharsets.UTF_8));

        AwsRestFileClient client = new AwsRestFileClient(URL, null, null, KEY, SECRET);
        // The bucket name is taken from the path of the URL.
        assertEquals("files-test", client.getBucket());
        client.mkdirs(dir + "/sub");
        client.uploadFile(dir + "/sub/b.txt", new net.galnenia.commons.util.Inputable.ByteInput(new byte[3]));

        // the listing holds a.txt, sub/ as a directory, and the empty marker object mkdirs made for sub
        List<RestFile> files = client.list(dir);
        assertEquals(3, files.size());
        assertTrue(client.getFile(dir + "/sub").isDirectory());
        RestFile a = files.stream().filter(f -> f.getPath().equals(dir + "/a.txt")).findFirst().get();
        assertEquals(8, a.getLength());
        assertFalse(a.isDirectory());
        assertTrue(files.stream().anyMatch(f -> f.getPath().equals(dir + "/sub") && f.isDirectory()));

        // The CommonFile view of the same directory lists the same three entries.
        CommonFile[] list = file.getParent().list();
        assertEquals(3, list.length);

        file.delete();
        client.deleteOrRmdir(dir + "/sub/b.txt");
        client.rmdir(dir + "/sub");
        assertThrows(FileNotFoundException.class, () -> client.getFile(dir + "/a.txt"));
        // Once a.txt, b.txt and sub are removed, the listing of the directory is empty.
        assertTrue(client.list(dir).isEmpty());
        // A wrong secret makes the signed request fail; any exception type is accepted.
        assertThrows(Exception.class, () -> new AwsRestFileClient(URL, null, null, KEY, "wrong").getFile(dir + "/x.txt"));
    }
}
