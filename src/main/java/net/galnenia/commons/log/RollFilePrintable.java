/*
 * Hands out a Printable that appends to a log file named by FileNameFormat from a date and a
 * sequence number. It switches files when the date-based name changes or the current file passes a
 * size limit. getPrintable first runs the synchronized createLog, which decides at most once every
 * five minutes whether to open a new file, so a file can grow past the limit between checks. If
 * the file cannot be opened, callers get ConsolePrintable.OUT instead.
 */
package net.galnenia.commons.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import net.galnenia.commons.util.IOUtils;

/**
 * 输出到到回卷文件中
 * 
 *
 */
public class RollFilePrintable implements PrintableProvider {

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    public final static int DEFAULTSIZE = 1024 * 1024 * 10;// 10M

    private FileNameFormat format;
    /**
     * Size limit in bytes; zero or a negative value turns off size-based rolling.
     */
    private int fileSize;
    private StreamPrintable printable;
    /**
     * Number to use for the next rolled file of the current date; number 1 is always the first
     * file of a date.
     */
    private int fileNo;
    private long lastTime;
    private File currentLogFile;
    /**
     * Name for number 1 at the last check; when it changes, the date part of the name has moved
     * on.
     */
    private String firstFilePath;

    public RollFilePrintable(String path, int fileSize) {
        format = new FileNameFormat(path);
        this.fileSize = fileSize;
    }

    public RollFilePrintable(String path) {
        this(path, DEFAULTSIZE);
    }

    @Override
    public Printable getPrintable() {
        try {
            createLog();
        } catch (IOException ex) {
            // 日志文件打不开
            System.err.println("cannot open file " + currentLogFile.getPath() + ":" + ex.getMessage());
            return ConsolePrintable.OUT;
        }
        return printable;
    }

    private synchronized void createLog() throws IOException {
        // The first call always opens a file; later calls return at once unless more than five
        // minutes (300,000 ms) have passed since the last check.
        long now = System.currentTimeMillis();
        // 5m检查一次
        if (printable == null || now - lastTime > 1000 * 60 * 5) {
            lastTime = now;
            Date date = new Date();
            if (printable == null) {
                // 第一次运行
                String path = format.getFileName(date, 1);
                firstFilePath = path;
                try {
                    currentLogFile = IOUtils.getFileWithMkdirs(path);
                } finally {
                    if (currentLogFile == null) {
                        currentLogFile = new File(path);
                    }
                }
                // Skips past full numbered files. With a 10 MB limit, if file 1 holds 12 MB and
                // file 2 holds 3 MB, the loop settles on file 2 and leaves fileNo at 3. A file
                // that does not exist has length 0, so the loop stops at the first missing number.
                fileNo = 2;
                if (fileSize > 0) {
                    while (currentLogFile.length() > fileSize) {
                        path = format.getFileName(date, fileNo++);
                        currentLogFile = new File(path);
                    }
                }
                printable = new StreamPrintable(new PrintStream(new FileOutputStream(currentLogFile, true)));
            } else {

                // 检查文件是否需要翻屏
                String path = format.getFileName(date, 1);
                // A new date goes back to file 1 of that date, even if the old file had not
                // reached the size limit.
                if (!path.equals(firstFilePath)) {
                    // 不一匹配，新文件
                    firstFilePath = path;
                    fileNo = 2;
                } else {
                    // 一致
                    if (fileSize > 0 && currentLogFile.length() > fileSize) {
                        // Takes the next number and advances fileNo for the roll after this one.
                        path = format.getFileName(date, fileNo++);
                    } else {
                        // 没到size
                        return;
                    }
                }
                // The old stream is closed before the field is pointed at the new file.
                printable.close();
                currentLogFile = IOUtils.getFileWithMkdirs(path);
                printable = new StreamPrintable(new PrintStream(new FileOutputStream(currentLogFile, true)));
            }
        }
    }

}
