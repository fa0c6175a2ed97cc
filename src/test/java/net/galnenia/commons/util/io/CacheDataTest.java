/*
 * Tests CacheData, which keeps written bytes in memory up to a size limit and otherwise puts them
 * in one temp file in the given folder. It checks that a spilled content reads back whole and can
 * be read again, that clear deletes the file, and that content within the limit creates no file.
 */
package net.galnenia.commons.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.galnenia.commons.util.IOUtils;

class CacheDataTest {

    private static byte[] data(int n) {
        byte[] bs = new byte[n];
        for (int i = 0; i < n; i++) {
            // Each byte depends on its position (i * 31 + 7, wrapped to a byte), so a lost or
            // reordered piece would fail the array comparisons.
            bs[i] = (byte) (i * 31 + 7);
        }
        return bs;
    }

    @Test
    void contentOverTheMemorySizeSpillsToATempFileAndReadsBackWhole(@TempDir Path dir) throws Exception {
        byte[] bs = data(1000);
        // With a 64-byte limit, the first 100-byte write already exceeds it.
        CacheData cacheData = new CacheData(64, dir.toString());
        // written in pieces, so the spill happens in the middle of a write
        for (int i = 0; i < bs.length; i += 100) {
            cacheData.write(bs, i, 100);
        }
        // Flushed before the folder is listed so the file length reflects all 1000 bytes.
        cacheData.flushData();

        File[] files = dir.toFile().listFiles();
        assertEquals(1, files.length);
        assertEquals(1000, files[0].length());
        assertEquals(1000, cacheData.size());

        assertArrayEquals(bs, cacheData.getBytes());
        InputStream in = cacheData.getInputStream();
        assertArrayEquals(bs, IOUtils.streamToBytes(in));
        // repeatable: a second read gives everything again
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cacheData.writeTo(out);
        assertArrayEquals(bs, out.toByteArray());

        cacheData.clear();
        // After clear, the content no longer exists and its temp file is gone from the folder.
        assertFalse(cacheData.exists());
        assertEquals(0, dir.toFile().listFiles().length);
    }

    @Test
    void contentWithinTheMemorySizeMakesNoFile(@TempDir Path dir) throws Exception {
        // Exactly 64 bytes, equal to the limit, is expected to stay in memory, so the limit is
        // inclusive.
        byte[] bs = data(64);
        CacheData cacheData = new CacheData(64, dir.toString());
        cacheData.write(bs);

        assertEquals(0, dir.toFile().listFiles().length);
        assertTrue(cacheData.exists());
        assertArrayEquals(bs, IOUtils.streamToBytes(cacheData.getInputStream()));
    }
}
