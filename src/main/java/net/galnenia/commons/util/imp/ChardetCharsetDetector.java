package net.galnenia.commons.util.imp;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

import net.galnenia.commons.util.IOUtils;

/**
 * Guesses the charset of bytes with juniversalchardet. Gives null when it cannot tell, which
 * includes plain ASCII.
 */
public class ChardetCharsetDetector implements IOUtils.CharsetDetector {

    @Override
    public String testCharset(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);
        // dataEnd must come before getDetectedCharset, or a guess still pending is not reported.
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        return detector.getDetectedCharset();
    }

    /**
     * Reads at most length bytes (all of the stream when length is negative), stopping early once
     * the detector is sure. The stream is not closed.
     */
    @Override
    public String testCharset(InputStream in, int length) throws IOException {
        UniversalDetector detector = new UniversalDetector(null);
        byte[] buffer = new byte[4096];
        long remaining = length < 0 ? Long.MAX_VALUE : length;
        while (remaining > 0 && !detector.isDone()) {
            // The minimum never exceeds the 4096-byte buffer, so the int cast cannot overflow;
            // length 10000 reads 4096, 4096, then 1808.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (n < 0) {
                break;
            }
            detector.handleData(buffer, 0, n);
            remaining -= n;
        }
        detector.dataEnd();
        return detector.getDetectedCharset();
    }
}
