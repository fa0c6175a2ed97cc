/*
 * Static helpers that move bytes and characters between streams, readers, writers, files, URLs and
 * byte arrays. They also walk directory trees, guess charsets, close resources quietly, create
 * temporary files, format sizes and encode primitives as fixed-width binary. Most byte copies go
 * through the private copyStream and most text reads go through readerToBuilder, and both use a
 * buffer of the shared static cacheSize. Many helpers close the input stream they are given: the
 * shortest overloads default autoClose to true and the size-limited ones to false, so a caller
 * must not reuse a stream after passing it to one of them. Charset guessing goes to one static
 * CharsetDetector, which can be replaced, and primitive read and write helpers use big-endian
 * order when no Endian is passed.
 */
package net.galnenia.commons.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Selector;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.galnenia.commons.security.SecurityUtils;
import net.galnenia.commons.util.imp.ChardetCharsetDetector;
import net.galnenia.commons.util.io.ContentType;
import net.galnenia.commons.util.io.Endian;

public class IOUtils {

	/**
	 * Used by createProperties to turn its escaped, pure-ASCII text back into bytes for
	 * Properties.load(InputStream), which reads ISO 8859-1.
	 */
	public static final String ISOENCODE = "ISO-8859-1";
	/**
	 * K, M and G are 2^10, 2^20 and 2^30, and all fit in an int because 2^30 is less than 2^31.
	 */
	public static final int K = 1024;
	public static final int M = 1024 * K;
	public static final int G = 1024 * M;
	/**
	 * The cast to long comes before the multiplication because M * M is 2^40 and would overflow
	 * int arithmetic; P is then 2^50.
	 */
	public static final long T = (long) M * M;
	public static final long P = T * K;

	/**
	 * Buffer length for every chunked copy and write in this class, 102400 by default. It is
	 * shared by all threads and read at the start of each copy, and it must stay positive: a
	 * negative value makes array allocation throw, and zero stops the chunked loops from
	 * advancing.
	 */
	public static int cacheSize = 100 * K;

	public static int getCacheSize() {
		return cacheSize;
	}

	public static void setCacheSize(int cacheSize) {
		IOUtils.cacheSize = cacheSize;
	}

	private IOUtils() {
	}

	/**
	 * A FileInputStream that keeps its File and, when aotoDeleted is true, deletes that file once
	 * the stream is closed, which suits temporary files handed out as streams.
	 */
	public static class FileNameInputStream extends FileInputStream {

		private File file;
		private boolean aotoDeleted;

		public FileNameInputStream(String name, boolean aotoDeleted) throws FileNotFoundException {
			// A null name becomes a null File, which the FileInputStream constructor rejects.
			this(name != null ? new File(name) : null, aotoDeleted);
		}

		public FileNameInputStream(String name) throws FileNotFoundException {
			this(name, false);
		}

		public FileNameInputStream(File file) throws FileNotFoundException {
			this(file, false);
		}

		public FileNameInputStream(File file, boolean aotoDeleted) throws FileNotFoundException {
			super(file);
			this.file = file;
			this.aotoDeleted = aotoDeleted;
		}

		public File getFile() {
			return file;
		}

		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				// The delete runs in finally, so the file is removed even when closing the
				// descriptor throws; the boolean result of delete is ignored.
				if (aotoDeleted) file.delete();
			}
		}
	}

	/**
	 * A ByteArrayInputStream whose skip moves the position by exactly n without clamping to the
	 * buffer end, and whose isEnd reports whether the position sits exactly at count. For example,
	 * with 10 bytes and pos 8, skip(5) sets pos to 13 and isEnd then returns false.
	 */
	public static class SkipableByteArrayInputStream extends ByteArrayInputStream {

		public SkipableByteArrayInputStream(byte[] buf) {
			super(buf);
		}

		public synchronized long skip(long n) {
			pos = (int) (pos + n);
			return n;
		}

		public synchronized boolean isEnd() {
			return pos == count;
		}

	}

	/**
	 * Creates only the missing parent directories, not the file itself, so the returned File can
	 * be opened for writing straight away.
	 */
	public static File getFileWithMkdirs(String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		mkdirs(parent);
		return file;
	}

	public static File getDirectoryWithMkdirs(String path) throws IOException {
		File file = new File(path);
		IOUtils.mkdirs(file);
		return file;
	}

	public static void mkdirs(String path) throws IOException {
		mkdirs(new File(path));
	}

	/**
	 * A null argument is a no-op, which covers getParentFile() returning null for a bare name such
	 * as "a.txt". The second exists check handles File.mkdirs() returning false because the
	 * directory appeared between the first check and the call, for example when another thread
	 * created it.
	 */
	public static void mkdirs(File file) throws IOException {
		if (file == null) return;
		if ((file.exists() && file.isDirectory()) || file.mkdirs() || (file.exists() && file.isDirectory())) return;
		throw new IOException("create directory " + file.getPath() + " failed");
	}

	public static int readBytes(InputStream in, byte[] data) throws IOException {
		return readBytes(in, data, 0, data.length);
	}

	/**
	 * Keeps calling read until len bytes arrive or the stream ends, because one read may return
	 * fewer bytes than asked. A result below len therefore means end of stream, a null stream
	 * yields 0 and len 0 yields 0 without reading.
	 */
	public static int readBytes(InputStream in, byte[] data, int off, int len) throws IOException {
		if (in == null) return 0;
		// OR-ing the four values gives a negative result when any one is negative. That covers a
		// negative off or len, an int overflow of off + len, and off + len past the array end; for
		// example off 2, len 5 and length 6 give 6 - 7 = -1 and throw.
		if ((off | len | (off + len) | (data.length - (off + len))) < 0) throw new IndexOutOfBoundsException();

		if (len == 0) return 0;
		int n = 0;
		do {
			int count = len - n;
			count = in.read(data, off, count);
			if (count == -1) break;
			off += count;
			n += count;
		} while (n < len);
		return n;
	}

	/**
	 * Reads the stream to its end, discards the bytes (out is null), closes the stream and returns
	 * how many bytes were read.
	 */
	public static long readStream(InputStream in) throws IOException {
		return copyStream(in, null, true);
	}

	/**
	 * Reads and discards at most size bytes and leaves the stream open for further reads.
	 */
	public static long readStream(InputStream in, long size) throws IOException {
		return copyStream(in, null, size, false);
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copyStream(in, out, true);
	}

	public static long copyStream(InputStream in, OutputStream out, boolean autoClose) throws IOException {
		return copyStream(in, out, -1, autoClose);
	}

	public static long copyStream(InputStream in, OutputStream out, long size) throws IOException {
		return copyStream(in, out, size, false);
	}

	/**
	 * Core copy loop behind the readStream, copyStream, streamToBytes, streamToFile, fileToStream
	 * and unDeflate helpers. A size of 0 or less disables the limit because the caps below only
	 * apply when size > 0, so with -1 the exit test never matches and only end of stream stops the
	 * loop. Returns the number of bytes copied, which is smaller than size if the stream ends
	 * first; a null stream gives 0.
	 */
	private static long copyStream(InputStream in, OutputStream out, long size, boolean autoClose) throws IOException {
		if (in == null) return 0;
		try {
			int tempLength = cacheSize;
			// A small limit shrinks the buffer, so size 10 allocates 10 bytes instead of
			// cacheSize.
			if (size > 0 && size < tempLength) {
				tempLength = (int) size;
			}
			byte[] temp = new byte[tempLength];
			long allLength = 0;
			do {
				int l = temp.length;
				// Trims the last read so no byte past the limit is consumed. For example, with
				// cacheSize 102400 and size 250000 the reads ask for 102400, 102400 and then
				// 45200, after which allLength equals size and the loop exits with the rest of the
				// stream unread.
				if (size > 0 && l > size - allLength) {
					l = (int) (size - allLength);
				}
				l = in.read(temp, 0, l);
				if (l < 0) break;
				if (out != null) {
					out.write(temp, 0, l);
					// Flushing after every chunk pushes data through to out as it arrives; out
					// itself is never closed here.
					out.flush();
				}
				allLength += l;
			} while (allLength != size);
			return allLength;
		} finally {
			try {
				// Only the input is closed, and only when asked; any Throwable from close is
				// swallowed so it cannot hide the copy result or an earlier exception.
				if (autoClose) in.close();
			} catch (Throwable e) {
			}
		}
	}

	public static byte[] streamToBytes(InputStream in) throws IOException {
		return streamToBytes(in, true);
	}

	public static byte[] streamToBytes(InputStream in, boolean autoClose) throws IOException {
		return streamToBytes(in, -1, autoClose);
	}

	public static byte[] streamToBytes(InputStream in, long size) throws IOException {
		return streamToBytes(in, size, false);
	}

	/**
	 * A null stream returns null here, unlike copyStream, which returns 0.
	 */
	private static byte[] streamToBytes(InputStream in, long size, boolean autoClose) throws IOException {
		if (in == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copyStream(in, out, size, autoClose);
		return out.toByteArray();
	}

	/**
	 * The FileInputStream is closed by streamToBytes(InputStream), which passes autoClose true.
	 */
	public static byte[] fileToBytes(File file) throws IOException {
		return streamToBytes(new FileInputStream(file));
	}

	public static byte[] fileToBytes(String path) throws IOException {
		return streamToBytes(new FileInputStream(path));
	}

	/**
	 * Writes in cacheSize chunks and flushes after each one; l shrinks only for the final partial
	 * chunk. For example, 250000 bytes with the default cache are written as 102400, 102400 and
	 * 45200, an empty array writes nothing, and out stays open.
	 */
	public static void bytesToStream(byte[] data, OutputStream out) throws IOException {
		int l = cacheSize;
		for (int i = 0; i < data.length; i += l) {
			if (i + l > data.length) {
				l = data.length - i;
			}
			out.write(data, i, l);
			out.flush();
		}
	}

	public static void streamToFile(InputStream in, File file) throws IOException {
		streamToFile(in, file, true);
	}

	public static void streamToFile(InputStream in, File file, boolean autoClose) throws IOException {
		streamToFile(in, file, -1, autoClose);
	}

	public static void streamToFile(InputStream in, File file, long size) throws IOException {
		streamToFile(in, file, size, false);
	}

	/**
	 * Creates parent directories, truncates or creates the target, and always closes the file
	 * stream. The inner copy is told not to close in so that the outer finally alone decides,
	 * based on autoClose.
	 */
	private static void streamToFile(InputStream in, File file, long size, boolean autoClose) throws IOException {
		try {
			IOUtils.mkdirs(file.getParentFile());
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				copyStream(in, out, size, false);
				out.flush();
			} finally {
				close(out);
			}
		} finally {
			try {
				if (autoClose) in.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void streamToFile(InputStream in, String path) throws IOException {
		streamToFile(in, new File(path));
	}

	public static void streamToFile(InputStream in, String path, boolean autoClose) throws IOException {
		streamToFile(in, new File(path), autoClose);
	}

	/**
	 * Creates parent directories, overwrites any existing file and always closes the file stream,
	 * even when a write fails.
	 */
	public static void bytesToFile(byte[] data, File file) throws IOException {
		mkdirs(file.getParentFile());
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bytesToStream(data, out);
		} finally {
			close(out);
		}
	}

	public static void bytesToFile(byte[] data, String path) throws IOException {
		bytesToFile(data, new File(path));
	}

	public static void fileToStream(File file, OutputStream out) throws IOException {
		copyStream(new FileInputStream(file), out);
	}

	public static void fileToStream(String path, OutputStream out) throws IOException {
		copyStream(new FileInputStream(path), out);
	}

	/**
	 * Resolves the string through getURL relative to this class, so classpath resources and plain
	 * file paths work as well as full URLs.
	 */
	public static InputStream getStreamByUrl(String url) throws IOException {
		return getURL(url, IOUtils.class).openStream();
	}

	public static byte[] urlToBytes(String url) throws IOException {
		return streamToBytes(getStreamByUrl(url));
	}

	public static void urlToStream(String url, OutputStream out) throws IOException {
		copyStream(getStreamByUrl(url), out);
	}

	public static void urlToFile(String url, File file) throws Exception {
		streamToFile(getStreamByUrl(url), file);
	}

	public static void urlToFile(String url, String path) throws Exception {
		streamToFile(getStreamByUrl(url), path);
	}

	public static String urlToString(String url) throws Exception {
		return urlToString(url, null);
	}

	/**
	 * Picks the charset in this order: the argument, then the charset in the Content-Type header,
	 * then detection over the whole body, then UTF-8. The body is buffered in memory only when
	 * detection is needed. This method builds the URL directly with new URL(url), so classpath
	 * names are not resolved as they are in getStreamByUrl.
	 */
	public static String urlToString(String url, String charset) throws Exception {
		URL u = new URL(url);
		URLConnection con = u.openConnection();
		InputStream in = con.getInputStream();
		if (charset == null) {
			String contentType = con.getContentType();
			if (!StringUtils.isEmpty(contentType)) charset = ContentType.getCharsetFromContentType(contentType);
		}
		if (charset == null) {
			byte[] bs = streamToBytes(in);
			charset = testCharset(bs);
			if (charset == null) charset = "UTF-8";
			return new String(bs, charset);
		}
		// readerToString closes the reader and with it the connection's input stream.
		return readerToString(new InputStreamReader(in, charset));
	}

	/**
	 * Parent directories of the target are created first. The source stream is closed by
	 * copyStream(in, out), which passes autoClose true, and the target stream is closed in
	 * finally.
	 */
	public static void copyFile(File source, File target) throws IOException {
		IOUtils.mkdirs(target.getParentFile());
		OutputStream out = null;
		try {
			out = new FileOutputStream(target);
			IOUtils.copyStream(new FileInputStream(source), out);
			out.flush();
		} finally {
			IOUtils.close(out);
		}
	}

	public static void copyFile(String source, String target) throws IOException {
		copyFile(new File(source), new File(target));
	}

	/**
	 * The filter decides both which files are copied and which subdirectories are entered. Source
	 * must be an existing directory, because listFiles returns null otherwise and the loop would
	 * fail.
	 */
	public static void copyDir(File source, File target, FileFilter filter) throws IOException {
		IOUtils.mkdirs(target);
		File[] files = filter == null ? source.listFiles() : source.listFiles(filter);
		for (File file : files) {
			File targetFile = new File(target.getAbsolutePath() + "/" + file.getName());
			if (file.isDirectory()) {
				copyDir(file, targetFile, filter);
			} else {
				IOUtils.copyFile(file, targetFile);
			}
		}
	}

	public static void copyDir(File source, File target) throws IOException {
		copyDir(source, target, null);
	}

	public static void copyDir(String source, String target, FileFilter filter) throws IOException {
		copyDir(new File(source), new File(target), filter);
	}

	public static void copyDir(String source, String target) throws IOException {
		copyDir(new File(source), new File(target), null);
	}

	/**
	 * Deletes children depth-first because File.delete only removes empty directories. When any
	 * child fails, the short-circuit skips deleting the directory itself and false is returned.
	 */
	public static boolean deleteFile(File file) throws IOException {
		boolean flag = true;
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (!deleteFile(f)) flag = false;
			}
		}
		return flag && file.delete();
	}

	/**
	 * When the filter accepts a path, its whole subtree is deleted; isDirectory then reports
	 * false, so nothing further is visited. Rejected directories are still entered so their
	 * children can be tested one by one.
	 */
	public static void deleteFile(File file, FileFilter filter) throws IOException {
		if (filter.accept(file)) deleteFile(file);
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				deleteFile(f, filter);
			}
		}
	}

	/**
	 * Collects regular files recursively, applying the filter only to files; every directory is
	 * entered regardless. A path that is neither a file nor a listable directory makes listFiles
	 * return null.
	 */
	public static void listFiles(final File file, final FileFilter filter, final Collection<File> files) throws IOException {
		if (file.isFile()) {
			if (filter == null || filter.accept(file)) {
				files.add(file);
			}
		} else {
			for (File f : file.listFiles()) {
				listFiles(f, filter, files);
			}
		}
	}

	public static List<File> listFiles(File file, FileFilter filter) throws Exception {
		List<File> files = new ArrayList<File>();
		listFiles(file, filter, files);
		return files;
	}

	public static void listFiles(File file, Collection<File> files) throws Exception {
		listFiles(file, null, files);
	}

	public static List<File> listFiles(File file) throws Exception {
		return listFiles(file, (FileFilter) null);
	}

	/**
	 * Collects directories, including the starting one when it passes. The filter only decides
	 * what is added; descent continues into rejected directories too. Non-directory paths add
	 * nothing.
	 */
	public static void listDirs(final File file, final FileFilter filter, final Collection<File> files) throws IOException {
		if (file.isDirectory()) {
			if (filter == null || filter.accept(file)) {
				files.add(file);
			}
			File[] fs = file.listFiles();
			for (File f : fs) {
				listDirs(f, filter, files);
			}
		}
	}

	public static List<File> listDirs(File file, FileFilter filter) throws Exception {
		List<File> files = new ArrayList<File>();
		listDirs(file, filter, files);
		return files;
	}

	public static void listDirs(File file, Collection<File> files) throws Exception {
		listDirs(file, null, files);
	}

	public static List<File> listDirs(File file) throws Exception {
		return listDirs(file, (FileFilter) null);
	}

	/**
	 * Copies in cacheSize chunks and flushes the writer after each one. Only the reader is closed,
	 * and the loop stops when read returns 0 or -1.
	 */
	public static void readerToWriter(Reader reader, Writer writer) throws IOException {
		try {
			char[] temp = new char[cacheSize];
			int l;
			while ((l = reader.read(temp)) > 0) {
				writer.write(temp, 0, l);
				writer.flush();
			}
		} finally {
			close(reader);
		}
	}

	/**
	 * Appends everything the reader yields to the builder and closes the reader even if reading
	 * fails.
	 */
	public static void readerToBuilder(Reader reader, StringBuilder buffer) throws IOException {
		try {
			char[] temp = new char[cacheSize];
			int l;
			while ((l = reader.read(temp)) > 0) {
				buffer.append(temp, 0, l);
			}
		} finally {
			close(reader);
		}
	}

	/**
	 * Same as readerToBuilder but appends to a StringBuffer.
	 */
	public static void readerToBuffer(Reader reader, StringBuffer buffer) throws IOException {
		try {
			char[] temp = new char[cacheSize];
			int l;
			while ((l = reader.read(temp)) > 0) {
				buffer.append(temp, 0, l);
			}
		} finally {
			close(reader);
		}
	}

	public static String readerToString(Reader reader) throws IOException {
		StringBuilder buffer = new StringBuilder();
		readerToBuilder(reader, buffer);
		return buffer.toString();
	}

	/**
	 * Reads everything into a builder first, since the length is unknown until the reader ends,
	 * then copies it into an array of exactly that length.
	 */
	public static char[] readerToChar(Reader reader) throws IOException {
		StringBuilder buffer = new StringBuilder();
		readerToBuilder(reader, buffer);
		int l = buffer.length();
		char[] chars = new char[l];
		buffer.getChars(0, l, chars, 0);
		return chars;
	}

	/**
	 * Writes in cacheSize chunks with a flush after each, the same scheme as bytesToStream; the
	 * writer is left open.
	 */
	public static void charToWriter(char[] data, Writer writer) throws IOException {
		int l = cacheSize;
		for (int i = 0; i < data.length; i += l) {
			if (i + l > data.length) {
				l = data.length - i;
			}
			writer.write(data, i, l);
			writer.flush();
		}
	}

	public static void stringToWriter(String s, Writer writer) throws IOException {
		charToWriter(s.toCharArray(), writer);
	}

	/**
	 * Opens the file twice: testCharset reads and closes one stream, and readerToString consumes
	 * and closes the second. When no charset is detected, the reader uses the platform default
	 * charset.
	 */
	public static String fileToString(File file) throws IOException {
		String charset = testCharset(file, -1);
		InputStream in = new FileInputStream(file);
		return readerToString(charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset));
	}

	public static String fileToString(String path) throws IOException {
		return fileToString(new File(path));
	}

	/**
	 * The parent directory is not created here. The writer is closed before the raw stream so the
	 * encoder's output reaches the file first, and failures from either close are swallowed.
	 */
	public static void stringToFile(String s, File file, String charset) throws IOException {
		OutputStream out = null;
		Writer writer = null;
		try {
			out = new FileOutputStream(file);
			writer = new OutputStreamWriter(out, charset);
			stringToWriter(s, writer);
		} finally {
			close(writer, out);
		}
	}

	/**
	 * A String is taken as a file path, not as content. Types not listed give null, so callers
	 * must check the result.
	 */
	public static Inputable createInput(Object obj) {
		if (obj instanceof Inputable) {
			return (Inputable) obj;
		} else if (obj instanceof InputStream) {
			return new Inputable.StreamInput((InputStream) obj);
		} else if (obj instanceof File) {
			return new Inputable.FileInput((File) obj);
		} else if (obj instanceof byte[]) {
			return new Inputable.ByteInput((byte[]) obj);
		} else if (obj instanceof String) {
			return new Inputable.FileInput(new File((String) obj));
		} else {
			return null;
		}
	}

	/**
	 * Works on a class rather than an instance; String.class is not among the types it accepts.
	 */
	public static boolean isInputable(Class<?> c) {
		return c == File.class || c == byte[].class || Inputable.class.isAssignableFrom(c) || InputStream.class.isAssignableFrom(c);
	}

	public static void changeEncoding(String source, String target, String sourceCharset, String targetCharset, FileFilter filter) throws IOException {
		changeEncoding(new File(source), new File(target), sourceCharset, targetCharset, filter);
	}

	/**
	 * Mirrors a file or directory tree into target, re-encoding each file. The filter applies
	 * through listFiles to files and directories alike. A missing source lists as null and does
	 * nothing, and directories are created only as parents of written files, so empty directories
	 * are not reproduced.
	 */
	public static void changeEncoding(File source, File target, String sourceCharset, String targetCharset, FileFilter filter) throws IOException {
		if (source.isFile()) {
			OutputStream out = null;
			try {
				IOUtils.mkdirs(target.getParentFile());
				out = new FileOutputStream(target);
				changeEncoding(new FileInputStream(source), out, sourceCharset, targetCharset);
			} finally {
				IOUtils.close(out);
			}
		} else {
			File[] files = source.listFiles(filter);
			if (files != null) {
				for (File source2 : files) {
					File target2 = new File(target.getPath() + "/" + source2.getName());
					changeEncoding(source2, target2, sourceCharset, targetCharset, filter);
				}
			}
		}
	}

	/**
	 * With no source charset, the whole input is buffered, detected and then replayed from memory;
	 * detection falling through to null means UTF-8. readerToWriter closes the reader, out is
	 * flushed but left open, and the finally closes in even when it is already closed.
	 */
	public static void changeEncoding(InputStream in, OutputStream out, String sourceCharset, String targetCharset) throws IOException {
		try {
			InputStream in1 = in;
			if (sourceCharset == null) {
				byte[] bs = IOUtils.streamToBytes(in);
				sourceCharset = testCharset(bs);
				in1 = new ByteArrayInputStream(bs);
			}
			if (sourceCharset == null) sourceCharset = "UTF-8";
			IOUtils.readerToWriter(new InputStreamReader(in1, sourceCharset), new OutputStreamWriter(out, targetCharset));
		} finally {
			IOUtils.close(in);
		}
	}

	/**
	 * Pluggable charset guesser; the callers here treat a null result as unknown and fall back to
	 * a default.
	 */
	public static interface CharsetDetector {

		String testCharset(byte[] bytes);

		String testCharset(InputStream in, int length) throws IOException;
	}

	/**
	 * Callback invoked by throughFiles once per visited path; any exception it throws aborts the
	 * walk.
	 */
	public static interface FileProcessor {
		void process(File file) throws Exception;
	}

	/**
	 * Built once when the class loads. If construction throws anything, including linkage errors,
	 * the field stays null and every testCharset overload returns null.
	 */
	private static CharsetDetector charsetDetector;
	static {
		try {
			charsetDetector = new ChardetCharsetDetector();
		} catch (Throwable e) {
		}
	}

	public static String testCharset(byte[] bytes) {
		return charsetDetector == null ? null : charsetDetector.testCharset(bytes);
	}

	public static String testCharset(InputStream in, int length) throws IOException {
		return charsetDetector == null ? null : charsetDetector.testCharset(in, length);
	}

	/**
	 * Opens the file only for detection and always closes it.
	 */
	public static String testCharset(File file, int length) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return testCharset(in, length);
		} finally {
			close(in);
		}
	}

	public static String testCharset(String path, int length) throws IOException {
		return testCharset(new File(path), length);
	}

	/**
	 * Replaces the detector for all callers; passing null turns detection off.
	 */
	public static void setCharsetDetector(CharsetDetector charsetDetector) {
		IOUtils.charsetDetector = charsetDetector;
	}

	/**
	 * Splits only on the platform separator. A separator at index 0, as in "/a", or no separator
	 * at all gives null; for example, "/tmp/a.txt" on a '/' platform gives "/tmp".
	 */
	public static String getParent(String path) {
		int index = path.lastIndexOf(File.separatorChar);
		return (index > 0) ? path.substring(0, index) : null;
	}

	/**
	 * The charset comes from SystemConfig first, then from detection. Null or names ending in
	 * 8859_1 go to load(InputStream), which reads ISO 8859-1 bytes; any other charset is decoded
	 * through a Reader. The input is read fully and closed by streamToBytes.
	 */
	public static Properties createProperties(InputStream in) throws Exception {
		byte[] bytes = IOUtils.streamToBytes(in);
		String charset = SystemConfig.getInstance().getCharset();
		if (charset == null) charset = IOUtils.testCharset(bytes);
		Properties properties = new Properties();
		if (charset == null || charset.endsWith("8859_1")) {
			properties.load(new ByteArrayInputStream(bytes));
		} else {
			try {
				properties.load(new InputStreamReader(new ByteArrayInputStream(bytes), charset));
			} catch (NoSuchMethodError e) {
				// runtime without load(Reader): escape non-ASCII chars as unicode escapes
				StringBuilder buffer = new StringBuilder();
				for (char c : new String(bytes, charset).toCharArray()) {
					if (c < 128) {
						buffer.append(c);
					} else {
						buffer.append("\\u");
						int l0 = buffer.length();
						buffer.append(Integer.toString(c, 16));
						int l1 = buffer.length();
						for (int i = l1 - l0; i < 4; i++) {
							buffer.insert(l0, '0');
						}
					}
				}
				// After escaping every char is ASCII, so the ISO 8859-1 bytes match the text
				// exactly.
				properties.load(new ByteArrayInputStream(buffer.toString().getBytes(IOUtils.ISOENCODE)));
			}
		}
		return properties;
	}

	/**
	 * The stream is consumed and closed by createProperties(InputStream); the finally closes it
	 * again without effect.
	 */
	public static Properties createProperties(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			Properties properties = createProperties(in);
			return properties;
		} finally {
			IOUtils.close(in);
		}
	}

	public static SkipableByteArrayInputStream byteArrayInputStream(byte[] bs) {
		return new SkipableByteArrayInputStream(bs);
	}

	/**
	 * Uses standard Java serialization, so obj and everything it references must be Serializable
	 * or writeObject throws NotSerializableException.
	 */
	public static byte[] objectToBytes(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oout = new ObjectOutputStream(out);
		oout.writeObject(obj);
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public static <T> T bytesToObject(byte[] bs) throws IOException, ClassNotFoundException {
		return (T) new ObjectInputStream(new ByteArrayInputStream(bs)).readObject();
	}

	/**
	 * The close helpers skip nulls and swallow any Throwable, including Errors, so they can be
	 * called in finally blocks without masking the original exception.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null)
			try {
				closeable.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Each argument is closed on its own, so a failure closing the first does not prevent closing
	 * the second.
	 */
	public static void close(Closeable closeable1, Closeable closeable2) {
		if (closeable1 != null)
			try {
				closeable1.close();
			} catch (Throwable e) {
			}
		if (closeable2 != null)
			try {
				closeable2.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Closes in argument order, each attempt independent of the others.
	 */
	public static void close(Closeable closeable1, Closeable closeable2, Closeable closeable3) {
		if (closeable1 != null)
			try {
				closeable1.close();
			} catch (Throwable e) {
			}
		if (closeable2 != null)
			try {
				closeable2.close();
			} catch (Throwable e) {
			}
		if (closeable3 != null)
			try {
				closeable3.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Closes every non-null element in array order and ignores each failure.
	 */
	public static void close(Closeable... closeables) {
		for (Closeable closeable : closeables)
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Throwable e) {
				}
			}
	}

	/**
	 * Socket overloads follow the same rule: nulls skipped, failures swallowed.
	 */
	public static void close(Socket socket) {
		if (socket != null)
			try {
				socket.close();
			} catch (Throwable e) {
			}
	}

	public static void close(Socket socket1, Socket socket2) {
		if (socket1 != null)
			try {
				socket1.close();
			} catch (Throwable e) {
			}
		if (socket2 != null)
			try {
				socket2.close();
			} catch (Throwable e) {
			}
	}

	public static void close(ServerSocket socket) {
		if (socket != null)
			try {
				socket.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Closes the accepted socket before the listening socket.
	 */
	public static void close(Socket socket, ServerSocket serverSocket) {
		if (socket != null)
			try {
				socket.close();
			} catch (Throwable e) {
			}
		if (serverSocket != null)
			try {
				serverSocket.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * JDBC overloads close quietly and swallow any exception from the driver.
	 */
	public static void close(Connection connection) {
		if (connection != null)
			try {
				connection.close();
			} catch (Throwable e) {
			}
	}

	public static void close(Statement stmt) {
		if (stmt != null)
			try {
				stmt.close();
			} catch (Throwable e) {
			}
	}

	public static void close(ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Closes the statement before its connection.
	 */
	public static void close(Statement stmt, Connection connection) {
		if (stmt != null)
			try {
				stmt.close();
			} catch (Throwable e) {
			}
		if (connection != null)
			try {
				connection.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Closes from the innermost resource outward: result set, then statement, then connection.
	 */
	public static void close(ResultSet rs, Statement stmt, Connection connection) {
		if (rs != null)
			try {
				rs.close();
			} catch (Throwable e) {
			}
		if (stmt != null)
			try {
				stmt.close();
			} catch (Throwable e) {
			}
		if (connection != null)
			try {
				connection.close();
			} catch (Throwable e) {
			}
	}

	public static void close(ResultSet rs, Statement stmt) {
		if (rs != null)
			try {
				rs.close();
			} catch (Throwable e) {
			}
		if (stmt != null)
			try {
				stmt.close();
			} catch (Throwable e) {
			}
	}

	/**
	 * Dispatches by type, testing Closeable first, and otherwise calls a public no-argument
	 * close() by reflection. An object without one throws NoSuchMethodException, which is
	 * swallowed like every other failure, so the call then does nothing.
	 */
	public static void close(Object obj) {
		if (obj != null)
			try {
				if (obj instanceof Closeable) {
					((Closeable) obj).close();
				} else if (obj instanceof Socket) {
					((Socket) obj).close();
				} else if (obj instanceof Selector) {
					((Selector) obj).close();
				} else if (obj instanceof Selector) {
					((Selector) obj).close();
				} else if (obj instanceof Connection) {
					((Connection) obj).close();
				} else if (obj instanceof Statement) {
					((Statement) obj).close();
				} else if (obj instanceof ResultSet) {
					((ResultSet) obj).close();
				} else {
					Method method = obj.getClass().getMethod("close");
					method.invoke(obj);
				}
			} catch (Throwable e) {
			}
	}

	/**
	 * Closes the two objects in order, each independently.
	 */
	public static void close(Object obj1, Object obj2) {
		close(obj1);
		close(obj2);
	}

	public static void close(Object obj1, Object obj2, Object obj3) {
		close(obj1);
		close(obj2);
		close(obj3);
	}

	/**
	 * Applies close(Object) to each element in order.
	 */
	public static void close(Object... objs) {
		for (Object obj : objs)
			close(obj);
	}

	/**
	 * Shared source of the 0–99 suffixes used when building temporary names.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Builds a name from the Base64 of the UTF-8 bytes of SecurityUtils.md5(UUID.uuid()), an
	 * underscore, the current millis and a random 0–99. Unlike createTempFile, it neither checks
	 * for an existing file nor creates one; it only returns the File.
	 */
	public static File createEncryptedTempFile1(String path, String ext) throws IOException {
		mkdirs(new File(path));
		String fileName = CommonUtils.byteArrayToBase64((SecurityUtils.md5(UUID.uuid()) + "_" + System.currentTimeMillis() + RANDOM.nextInt(100))
				.getBytes("UTF-8"));
		String s = path + "/" + fileName;
		if (!StringUtils.isEmpty(ext)) {
			s += '.' + ext;
		}
		return new File(s);
	}

	/**
	 * The name is the millis followed directly by a 0–99 suffix, so millis 123456 and suffix 7
	 * give "1234567". createNewFile claims the name atomically and returns false if the file
	 * exists, so the loop retries with a new name until one is claimed.
	 */
	public static File createTempFile(String path, String ext) throws IOException {
		mkdirs(new File(path));
		while (true) {
			String s = path + "/" + System.currentTimeMillis() + RANDOM.nextInt(100);
			if (!StringUtils.isEmpty(ext)) {
				s += '.' + ext;
			}
			File file = new File(s);
			if (!file.exists() && file.createNewFile()) {
				return file;
			}
		}
	}

	/**
	 * Passes a null extension, so the file lands in SystemConfig's temp path with no extension.
	 */
	public static File createTempFile() throws IOException {
		return createTempFile((String) null);
	}

	public static File createTempFile(String ext) throws IOException {
		return createTempFile(SystemConfig.getInstance().getTempPath(), ext);
	}

	/**
	 * Creates an empty temp file and then lets the Inputable write its content to that path.
	 */
	public static File createTempFile(Inputable in) throws IOException {
		File file = createTempFile();
		in.saveAs(file.getPath());
		return file;
	}

	/**
	 * Copies the stream into a new temp file and closes the stream.
	 */
	public static File createTempFile(InputStream in) throws IOException {
		File file = createTempFile();
		streamToFile(in, file);
		return file;
	}

	public static File createTempFile(byte[] bs) throws IOException {
		File file = createTempFile();
		bytesToFile(bs, file);
		return file;
	}

	/**
	 * Unlike createNewFile, mkdirs does not claim a name atomically, so the class lock keeps two
	 * threads in this method from picking the same name; it does not guard against other
	 * processes.
	 */
	public static File createTempDirectory(String path) throws IOException {
		synchronized (IOUtils.class) {
			mkdirs(new File(path));
			while (true) {
				String s = path + "/" + System.currentTimeMillis() + RANDOM.nextInt(100);
				File file = new File(s);
				if (!file.exists()) {
					mkdirs(file);
					return file;
				}
			}
		}
	}

	/**
	 * Uses the temp path configured in SystemConfig.
	 */
	public static File createTempDirectory() throws IOException {
		return createTempDirectory(SystemConfig.getInstance().getTempPath());
	}

	/**
	 * Up to two fraction digits, with no trailing zeros.
	 */
	private static final DecimalFormat SIZEFORMAT = new DecimalFormat("#.##");

	/**
	 * Picks the largest unit the size reaches and prints at most two decimals. For example, 1536
	 * gives "1.5K" and 500 gives "500B", but 1048575 gives "1024K" because 1023.999 rounds up
	 * while staying below M. Negative sizes fall through to the byte form.
	 */
	public static String getSizeString(long size) {
		if (size >= P) {
			return SIZEFORMAT.format(size / (double) P) + "P";
		}
		if (size >= T) {
			return SIZEFORMAT.format(size / (double) T) + "T";
		}
		if (size >= G) {
			return SIZEFORMAT.format(size / (double) G) + "G";
		}
		if (size >= M) {
			return SIZEFORMAT.format(size / (double) M) + "M";
		}
		if (size >= K) {
			return SIZEFORMAT.format(size / (double) K) + "K";
		}
		return size + "B";
	}

	/**
	 * A Format wrapper around getSizeString. Non-Number arguments append nothing, the
	 * FieldPosition is ignored and parsing is not supported.
	 */
	public static final Format BYTESIZEFORMAT = new Format() {
		private static final long serialVersionUID = -6771907804821667072L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			if (toAppendTo == null) {
				toAppendTo = new StringBuffer();
			}
			if (obj instanceof Number) {
				toAppendTo.append(getSizeString(((Number) obj).longValue()));
			}
			return toAppendTo;
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			throw new UnsupportedOperationException("Method not implemented.");
		}
	};

	/**
	 * Supplies BYTESIZEFORMAT for Number types and null for every other class.
	 */
	public static final FormatFactory BYTESIZEFORMATFACTORY = new FormatFactory() {
		@SuppressWarnings("rawtypes")
		public Format getFormat(Class c, String content) {
			return Number.class.isAssignableFrom(c) ? IOUtils.BYTESIZEFORMAT : null;
		}
	};

	/**
	 * The two compound tar extensions are matched case-insensitively and returned in lowercase.
	 * Any other extension keeps its original case and is trimmed, so "A.TXT" gives "TXT", "name."
	 * gives "" and a name with no dot gives null.
	 */
	public static String getExtName(String fileName) {
		if (fileName == null) return null;
		String s = fileName.toLowerCase();
		if (s.endsWith(".tar.gz")) {
			return "tar.gz";
		}
		if (s.endsWith(".tar.bz2")) {
			return "tar.bz2";
		}
		int index = fileName.lastIndexOf('.');
		if (index >= 0) {
			return fileName.substring(index + 1).trim();
		}
		return null;
	}

	/**
	 * The comparison ignores case and surrounding spaces, and null gives false.
	 */
	public static boolean isImage(String ext) {
		if (ext == null) return false;
		ext = ext.trim().toLowerCase();
		return "jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "png".equals(ext);
	}

	/**
	 * Walks in pre-order, so the processor sees a directory before its contents. For a plain file
	 * listFiles returns null, which ends that branch.
	 */
	public static void throughFiles(File file, FileProcessor processor) throws Exception {
		processor.process(file);
		File[] files = file.listFiles();
		if (files != null) {
			for (File file1 : files) {
				throughFiles(file1, processor);
			}
		}
	}

	/**
	 * Writes only the low 16 bits: 0x1234 goes out as 0x12 0x34 in big-endian and 0x34 0x12 in
	 * little-endian.
	 */
	public static void writeShort(int data, OutputStream out, Endian endian) throws IOException {
		if (endian == Endian.LITTLE) {
			out.write((data) & 0xFF);
			out.write((data >>> 8) & 0xFF);
		} else {
			out.write((data >>> 8) & 0xFF);
			out.write((data) & 0xFF);
		}
	}

	public static void writeShort(int data, OutputStream out) throws IOException {
		writeShort(data, out, Endian.BIG);
	}

	/**
	 * The unsigned shifts and the mask isolate one byte at a time; the byte order follows endian.
	 */
	public static void writeInt(int data, OutputStream out, Endian endian) throws IOException {
		if (endian == Endian.LITTLE) {
			out.write((data) & 0xFF);
			out.write((data >>> 8) & 0xFF);
			out.write((data >>> 16) & 0xFF);
			out.write((data >>> 24) & 0xFF);
		} else {
			out.write((data >>> 24) & 0xFF);
			out.write((data >>> 16) & 0xFF);
			out.write((data >>> 8) & 0xFF);
			out.write((data) & 0xFF);
		}
	}

	public static void writeInt(int data, OutputStream out) throws IOException {
		writeInt(data, out, Endian.BIG);
	}

	/**
	 * Each shift is cast to int and then masked, so only that byte's eight bits are written.
	 */
	public static void writeLong(long data, OutputStream out, Endian endian) throws IOException {
		if (endian == Endian.LITTLE) {
			out.write((int) (data) & 0xFF);
			out.write((int) (data >>> 8) & 0xFF);
			out.write((int) (data >>> 16) & 0xFF);
			out.write((int) (data >>> 24) & 0xFF);
			out.write((int) (data >>> 32) & 0xFF);
			out.write((int) (data >>> 40) & 0xFF);
			out.write((int) (data >>> 48) & 0xFF);
			out.write((int) (data >>> 56) & 0xFF);
		} else {
			out.write((int) (data >>> 56) & 0xFF);
			out.write((int) (data >>> 48) & 0xFF);
			out.write((int) (data >>> 40) & 0xFF);
			out.write((int) (data >>> 32) & 0xFF);
			out.write((int) (data >>> 24) & 0xFF);
			out.write((int) (data >>> 16) & 0xFF);
			out.write((int) (data >>> 8) & 0xFF);
			out.write((int) (data) & 0xFF);
		}
	}

	public static void writeLong(long data, OutputStream out) throws IOException {
		writeLong(data, out, Endian.BIG);
	}

	/**
	 * The float is written as its IEEE 754 bit pattern from floatToIntBits, which maps every NaN
	 * to one canonical pattern.
	 */
	public static void writeFloat(float data, OutputStream out, Endian endian) throws IOException {
		writeInt(Float.floatToIntBits(data), out, endian);
	}

	public static void writeFloat(float data, OutputStream out) throws IOException {
		writeFloat(data, out, Endian.BIG);
	}

	/**
	 * The double is written as its IEEE 754 bit pattern from doubleToLongBits.
	 */
	public static void writeDouble(double data, OutputStream out, Endian endian) throws IOException {
		writeLong(Double.doubleToLongBits(data), out, endian);
	}

	public static void writeDouble(double data, OutputStream out) throws IOException {
		writeDouble(data, out, Endian.BIG);
	}

	/**
	 * Throws EOFException at end of stream instead of returning -1, so callers of the fixed-width
	 * readers never see a partial value.
	 */
	public static byte readByte(InputStream in) throws IOException {
		int ch = in.read();
		if (ch < 0) throw new EOFException();
		return (byte) ch;
	}

	public static int readUnsignedByte(InputStream in) throws IOException {
		return readByte(in) & 0xFF;
	}

	/**
	 * The cast to short sign-extends: bytes 0xFF 0xFE in big-endian give 0xFFFE, which is -2.
	 */
	public static short readShort(InputStream in, Endian endian) throws IOException {
		int ch1 = in.read();
		if (ch1 < 0) throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0) throw new EOFException();
		if (endian == Endian.LITTLE) {
			return (short) ((ch2 << 8) + ch1);
		} else {
			return (short) ((ch1 << 8) + ch2);
		}
	}

	public static short readShort(InputStream in) throws IOException {
		return readShort(in, Endian.BIG);
	}

	/**
	 * Masking undoes the sign extension, so the -2 above becomes 65534.
	 */
	public static int readUnsignedShort(InputStream in, Endian endian) throws IOException {
		return readShort(in, endian) & 0xFFFF;
	}

	public static int readUnsignedShort(InputStream in) throws IOException {
		return readUnsignedShort(in, Endian.BIG);
	}

	/**
	 * Every byte is checked for end of stream before the value is assembled; the top byte shifted
	 * by 24 sets the sign naturally.
	 */
	public static int readInt(InputStream in, Endian endian) throws IOException {
		int ch1 = in.read();
		if (ch1 < 0) throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0) throw new EOFException();
		int ch3 = in.read();
		if (ch3 < 0) throw new EOFException();
		int ch4 = in.read();
		if (ch4 < 0) throw new EOFException();
		if (endian == Endian.LITTLE) {
			return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1);
		} else {
			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
		}
	}

	public static int readInt(InputStream in) throws IOException {
		return readInt(in, Endian.BIG);
	}

	/**
	 * Bytes from read() are already 0–255, so the & 255 masks change nothing. The byte shifted by
	 * 24 is widened to long first because an int shift would turn a value of 0x80 or more negative
	 * and sign-extend it; the lower three shifts stay positive in int.
	 */
	public static long readLong(InputStream in, Endian endian) throws IOException {
		int ch1 = in.read();
		if (ch1 < 0) throw new EOFException();
		int ch2 = in.read();
		if (ch2 < 0) throw new EOFException();
		int ch3 = in.read();
		if (ch3 < 0) throw new EOFException();
		int ch4 = in.read();
		if (ch4 < 0) throw new EOFException();
		int ch5 = in.read();
		if (ch5 < 0) throw new EOFException();
		int ch6 = in.read();
		if (ch6 < 0) throw new EOFException();
		int ch7 = in.read();
		if (ch7 < 0) throw new EOFException();
		int ch8 = in.read();
		if (ch8 < 0) throw new EOFException();
		if (endian == Endian.LITTLE) {
			return (((long) ch8 << 56) + ((long) (ch7 & 255) << 48) + ((long) (ch6 & 255) << 40) + ((long) (ch5 & 255) << 32)
					+ ((long) (ch4 & 255) << 24) + ((ch3 & 255) << 16) + ((ch2 & 255) << 8) + (ch1 & 255));
		} else {
			return (((long) ch1 << 56) + ((long) (ch2 & 255) << 48) + ((long) (ch3 & 255) << 40) + ((long) (ch4 & 255) << 32)
					+ ((long) (ch5 & 255) << 24) + ((ch6 & 255) << 16) + ((ch7 & 255) << 8) + (ch8 & 255));
		}
	}

	public static long readLong(InputStream in) throws IOException {
		return readLong(in, Endian.BIG);
	}

	public static float readFloat(InputStream in, Endian endian) throws IOException {
		return Float.intBitsToFloat(readInt(in, endian));
	}

	public static float readFloat(InputStream in) throws IOException {
		return readFloat(in, Endian.BIG);
	}

	public static double readDouble(InputStream in, Endian endian) throws IOException {
		return Double.longBitsToDouble(readLong(in, endian));
	}

	public static double readDouble(InputStream in) throws IOException {
		return readDouble(in, Endian.BIG);
	}

	/**
	 * Reads exactly l bytes and decodes them as UTF-8, stopping at the first zero byte.
	 */
	public static String readString(InputStream in, int l) throws IOException {
		return readString(in, l, "UTF-8");
	}

	/**
	 * Throws EOFException when the stream ends before l bytes; the text ends at the first zero
	 * byte, as bytesToString requires.
	 */
	public static String readString(InputStream in, int l, String charset) throws IOException {
		byte[] bs = new byte[l];
		if (readBytes(in, bs) < l) throw new EOFException();
		return bytesToString(bs, charset);
	}

	/**
	 * Writes a fixed-width field of l bytes, zero-padded on the right: "ab" with l 5 becomes 61 62
	 * 00 00 00. Text that encodes longer than l throws before anything is written, and readString
	 * reverses this by stopping at the first zero.
	 */
	public static void writeString(OutputStream out, String s, int l, String charset) throws IOException {
		byte[] bytes = s.getBytes(charset);
		if (bytes.length > l) throw new ArrayIndexOutOfBoundsException("bytes length " + bytes.length + " is greater than " + l);
		out.write(bytes);
		int x = l - bytes.length;
		if (x > 0) {
			for (int i = 0; i < x; i++)
				out.write(0);
		}
	}

	public static void writeString(OutputStream out, String s, int l) throws IOException {
		writeString(out, s, l, "UTF-8");
	}

	/**
	 * With a null array, a new array of offest + 2 bytes is allocated, so the value sits at offest
	 * with zeros before it; offest 3 gives a 5-byte array filled at indexes 3 and 4. A supplied
	 * array that is too short throws before anything is written.
	 */
	public static byte[] shortToBytes(int data, byte[] bytes, int offest, Endian endian) {
		if (bytes == null) {
			bytes = new byte[offest + 2];
		} else if (bytes.length < offest + 2) {
			throw new IndexOutOfBoundsException("require " + (offest + 2) + ",found " + bytes.length);
		}
		if (endian == Endian.LITTLE) {
			bytes[offest] = (byte) (data & 0xFF);
			bytes[offest + 1] = (byte) ((data >>> 8) & 0xFF);
		} else {
			bytes[offest] = (byte) ((data >>> 8) & 0xFF);
			bytes[offest + 1] = (byte) (data & 0xFF);
		}
		return bytes;
	}

	public static byte[] shortToBytes(int data, byte[] bytes, Endian endian) {
		return shortToBytes(data, bytes, 0, endian);
	}

	public static byte[] shortToBytes(int data, Endian endian) {
		return shortToBytes(data, null, 0, endian);
	}

	public static byte[] shortToBytes(int data, byte[] bytes, int offest) {
		return shortToBytes(data, bytes, offest, Endian.BIG);
	}

	public static byte[] shortToBytes(int data, byte[] bytes) {
		return shortToBytes(data, bytes, 0, Endian.BIG);
	}

	public static byte[] shortToBytes(int data) {
		return shortToBytes(data, null, 0, Endian.BIG);
	}

	/**
	 * Same allocation and bounds rules as shortToBytes, with four bytes.
	 */
	public static byte[] intToBytes(int data, byte[] bytes, int offest, Endian endian) {
		if (bytes == null) {
			bytes = new byte[offest + 4];
		} else if (bytes.length < offest + 4) {
			throw new IndexOutOfBoundsException("require " + (offest + 4) + ",found " + bytes.length);
		}
		if (endian == Endian.LITTLE) {
			bytes[offest] = (byte) (data & 0xFF);
			bytes[offest + 1] = (byte) ((data >>> 8) & 0xFF);
			bytes[offest + 2] = (byte) ((data >>> 16) & 0xFF);
			bytes[offest + 3] = (byte) ((data >>> 24) & 0xFF);
		} else {
			bytes[offest] = (byte) ((data >>> 24) & 0xFF);
			bytes[offest + 1] = (byte) ((data >>> 16) & 0xFF);
			bytes[offest + 2] = (byte) ((data >>> 8) & 0xFF);
			bytes[offest + 3] = (byte) (data & 0xFF);
		}
		return bytes;
	}

	public static byte[] intToBytes(int data, byte[] bytes, Endian endian) {
		return intToBytes(data, bytes, 0, endian);
	}

	public static byte[] intToBytes(int data, Endian endian) {
		return intToBytes(data, null, 0, endian);
	}

	public static byte[] intToBytes(int data, byte[] bytes, int offest) {
		return intToBytes(data, bytes, offest, Endian.BIG);
	}

	public static byte[] intToBytes(int data, byte[] bytes) {
		return intToBytes(data, bytes, 0, Endian.BIG);
	}

	public static byte[] intToBytes(int data) {
		return intToBytes(data, null, 0, Endian.BIG);
	}

	/**
	 * Same allocation and bounds rules as shortToBytes, with eight bytes.
	 */
	public static byte[] longToBytes(long data, byte[] bytes, int offest, Endian endian) {
		if (bytes == null) {
			bytes = new byte[offest + 8];
		} else if (bytes.length < offest + 8) {
			throw new IndexOutOfBoundsException("require " + (offest + 8) + ",found " + bytes.length);
		}
		if (endian == Endian.LITTLE) {
			bytes[offest] = (byte) (data & 0xFF);
			bytes[offest + 1] = (byte) ((data >>> 8) & 0xFF);
			bytes[offest + 2] = (byte) ((data >>> 16) & 0xFF);
			bytes[offest + 3] = (byte) ((data >>> 24) & 0xFF);
			bytes[offest + 4] = (byte) ((data >>> 32) & 0xFF);
			bytes[offest + 5] = (byte) ((data >>> 40) & 0xFF);
			bytes[offest + 6] = (byte) ((data >>> 48) & 0xFF);
			bytes[offest + 7] = (byte) ((data >>> 56) & 0xFF);
		} else {
			bytes[offest] = (byte) ((data >>> 56) & 0xFF);
			bytes[offest + 1] = (byte) ((data >>> 48) & 0xFF);
			bytes[offest + 2] = (byte) ((data >>> 40) & 0xFF);
			bytes[offest + 3] = (byte) ((data >>> 32) & 0xFF);
			bytes[offest + 4] = (byte) ((data >>> 24) & 0xFF);
			bytes[offest + 5] = (byte) ((data >>> 16) & 0xFF);
			bytes[offest + 6] = (byte) ((data >>> 8) & 0xFF);
			bytes[offest + 7] = (byte) (data & 0xFF);
		}
		return bytes;
	}

	public static byte[] longToBytes(long data, byte[] bytes, Endian endian) {
		return longToBytes(data, bytes, 0, endian);
	}

	public static byte[] longToBytes(long data, Endian endian) {
		return longToBytes(data, null, 0, endian);
	}

	public static byte[] longToBytes(long data, byte[] bytes, int offest) {
		return longToBytes(data, bytes, offest, Endian.BIG);
	}

	public static byte[] longToBytes(long data, byte[] bytes) {
		return longToBytes(data, bytes, 0, Endian.BIG);
	}

	public static byte[] longToBytes(long data) {
		return longToBytes(data, null, 0, Endian.BIG);
	}

	/**
	 * Stores the IEEE 754 bits from floatToIntBits via intToBytes.
	 */
	public static byte[] floatToBytes(float data, byte[] bytes, int offest, Endian endian) {
		return intToBytes(Float.floatToIntBits(data), bytes, offest, endian);
	}

	public static byte[] floatToBytes(float data, byte[] bytes, Endian endian) {
		return floatToBytes(data, bytes, 0, endian);
	}

	public static byte[] floatToBytes(float data, Endian endian) {
		return floatToBytes(data, null, 0, endian);
	}

	public static byte[] floatToBytes(float data, byte[] bytes, int offest) {
		return floatToBytes(data, bytes, offest, Endian.BIG);
	}

	public static byte[] floatToBytes(float data, byte[] bytes) {
		return floatToBytes(data, bytes, 0, Endian.BIG);
	}

	public static byte[] floatToBytes(float data) {
		return floatToBytes(data, null, 0, Endian.BIG);
	}

	/**
	 * Stores the IEEE 754 bits from doubleToLongBits via longToBytes.
	 */
	public static byte[] doubleToBytes(double data, byte[] bytes, int offest, Endian endian) {
		return longToBytes(Double.doubleToLongBits(data), bytes, offest, endian);
	}

	public static byte[] doubleToBytes(double data, byte[] bytes, Endian endian) {
		return doubleToBytes(data, bytes, 0, endian);
	}

	public static byte[] doubleToBytes(double data, Endian endian) {
		return doubleToBytes(data, null, 0, endian);
	}

	public static byte[] doubleToBytes(double data, byte[] bytes, int offest) {
		return doubleToBytes(data, bytes, offest, Endian.BIG);
	}

	public static byte[] doubleToBytes(double data, byte[] bytes) {
		return doubleToBytes(data, bytes, 0, Endian.BIG);
	}

	public static byte[] doubleToBytes(double data) {
		return doubleToBytes(data, null, 0, Endian.BIG);
	}

	/**
	 * Only the upper bound is checked here; each byte is masked to 0–255 before shifting, and the
	 * cast to short restores the sign.
	 */
	public static short bytesToShort(byte[] bytes, int offest, Endian endian) {
		if (bytes.length < offest + 2) {
			throw new IndexOutOfBoundsException("require " + (offest + 2) + ",found " + bytes.length);
		}
		int ch1 = bytes[offest] & 0xFF;
		int ch2 = bytes[offest + 1] & 0xFF;
		if (endian == Endian.LITTLE) {
			return (short) ((ch2 << 8) + ch1);
		} else {
			return (short) ((ch1 << 8) + ch2);
		}
	}

	public static short bytesToShort(byte[] bytes, Endian endian) {
		return bytesToShort(bytes, 0, endian);
	}

	public static short bytesToShort(byte[] bytes, int offest) {
		return bytesToShort(bytes, offest, Endian.BIG);
	}

	public static short bytesToShort(byte[] bytes) {
		return bytesToShort(bytes, 0, Endian.BIG);
	}

	/**
	 * Assembles four masked bytes in the given order; the top byte's shift by 24 supplies the
	 * sign.
	 */
	public static int bytesToInt(byte[] bytes, int offest, Endian endian) {
		if (bytes.length < offest + 4) {
			throw new IndexOutOfBoundsException("require " + (offest + 4) + ",found " + bytes.length);
		}
		int ch1 = bytes[offest] & 0xFF;
		int ch2 = bytes[offest + 1] & 0xFF;
		int ch3 = bytes[offest + 2] & 0xFF;
		int ch4 = bytes[offest + 3] & 0xFF;
		if (endian == Endian.LITTLE) {
			return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1);
		} else {
			return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
		}
	}

	public static int bytesToInt(byte[] bytes, Endian endian) {
		return bytesToInt(bytes, 0, endian);
	}

	public static int bytesToInt(byte[] bytes, int offest) {
		return bytesToInt(bytes, offest, Endian.BIG);
	}

	public static int bytesToInt(byte[] bytes) {
		return bytesToInt(bytes, 0, Endian.BIG);
	}

	/**
	 * As in readLong, the byte shifted by 24 is widened to long before shifting so values of 0x80
	 * or more do not sign-extend.
	 */
	public static long bytesToLong(byte[] bytes, int offest, Endian endian) {
		if (bytes.length < offest + 8) {
			throw new IndexOutOfBoundsException("require " + (offest + 8) + ",found " + bytes.length);
		}
		int ch1 = bytes[offest] & 0xFF;
		int ch2 = bytes[offest + 1] & 0xFF;
		int ch3 = bytes[offest + 2] & 0xFF;
		int ch4 = bytes[offest + 3] & 0xFF;
		int ch5 = bytes[offest + 4] & 0xFF;
		int ch6 = bytes[offest + 5] & 0xFF;
		int ch7 = bytes[offest + 6] & 0xFF;
		int ch8 = bytes[offest + 7] & 0xFF;
		if (endian == Endian.LITTLE) {
			return (((long) ch8 << 56) + ((long) (ch7 & 255) << 48) + ((long) (ch6 & 255) << 40) + ((long) (ch5 & 255) << 32)
					+ ((long) (ch4 & 255) << 24) + ((ch3 & 255) << 16) + ((ch2 & 255) << 8) + (ch1 & 255));
		} else {
			return (((long) ch1 << 56) + ((long) (ch2 & 255) << 48) + ((long) (ch3 & 255) << 40) + ((long) (ch4 & 255) << 32)
					+ ((long) (ch5 & 255) << 24) + ((ch6 & 255) << 16) + ((ch7 & 255) << 8) + (ch8 & 255));
		}
	}

	public static long bytesToLong(byte[] bytes, Endian endian) {
		return bytesToLong(bytes, 0, endian);
	}

	public static long bytesToLong(byte[] bytes, int offest) {
		return bytesToLong(bytes, offest, Endian.BIG);
	}

	public static long bytesToLong(byte[] bytes) {
		return bytesToLong(bytes, 0, Endian.BIG);
	}

	/**
	 * Decodes the stored IEEE 754 bits back into a float.
	 */
	public static float bytesToFloat(byte[] bytes, int offest, Endian endian) {
		return Float.intBitsToFloat(bytesToInt(bytes, offest, endian));
	}

	public static float bytesToFloat(byte[] bytes, Endian endian) {
		return bytesToFloat(bytes, 0, endian);
	}

	public static float bytesToFloat(byte[] bytes, int offest) {
		return bytesToFloat(bytes, offest, Endian.BIG);
	}

	public static float bytesToFloat(byte[] bytes) {
		return bytesToFloat(bytes, 0, Endian.BIG);
	}

	public static double bytesToDouble(byte[] bytes, int offest, Endian endian) {
		return Double.longBitsToDouble(bytesToLong(bytes, offest, endian));
	}

	public static double bytesToDouble(byte[] bytes, Endian endian) {
		return bytesToDouble(bytes, 0, endian);
	}

	public static double bytesToDouble(byte[] bytes, int offest) {
		return bytesToDouble(bytes, offest, Endian.BIG);
	}

	public static double bytesToDouble(byte[] bytes) {
		return bytesToDouble(bytes, 0, Endian.BIG);
	}

	/**
	 * Treats the array as zero-terminated: [0x41, 0x42, 0, 0x43] decodes to "AB". This fits
	 * charsets such as UTF-8 or ISO 8859-1, where a zero byte never appears inside a character.
	 */
	public static String bytesToString(byte[] bytes, String charset) throws IOException {
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b == 0) {
				return new String(bytes, 0, i, charset);
			}
		}
		return new String(bytes, charset);
	}

	/**
	 * Returns the encoded bytes right-padded with zeros to exactly l; the array is returned
	 * unchanged when it already has length l, and text longer than l throws.
	 */
	public static byte[] stringToBytes(String s, int l, String charset) throws IOException {
		byte[] bytes = s.getBytes(charset);
		if (bytes.length > l) throw new ArrayIndexOutOfBoundsException("bytes length " + bytes.length + " is greater than " + l);
		if (bytes.length == l) return bytes;
		byte[] bytes1 = new byte[l];
		System.arraycopy(bytes, 0, bytes1, 0, bytes.length);
		return bytes1;
	}

	/**
	 * Splits on \r, \n or \r\n without needing to push a character back. The rBefore flag makes a
	 * \n right after a \r be skipped, so "a\r\nb" yields "a" and "b" while "a\n\nb" yields "a", ""
	 * and "b". A final terminator adds no empty line, and the reader is closed once its end is
	 * reached.
	 */
	public static Iterator<String> lineInterator(final Reader reader) {
		return new Iterator<String>() {

			// rBefore records that the last character was \r, end marks that the reader is
			// exhausted, and temp holds a line read ahead by hasNext that next has not yet
			// returned.
			private boolean rBefore;
			private boolean end;
			private String temp = null;

			// Reads ahead one line and caches it, so repeated calls without next do not lose
			// lines.
			public boolean hasNext() {
				if (temp == null) {
					if (end) return false;
					temp = readLine();
				}
				return temp != null;
			}

			public String next() {
				if (temp == null) {
					if (end) throw new NoSuchElementException();
					temp = readLine();
					if (temp == null) throw new NoSuchElementException();
				}
				final String s = temp;
				temp = null;
				return s;
			}

			// Returns "" for an empty line, the text without its terminator otherwise, and null
			// only when the reader ends with no pending characters; the last unterminated line is
			// still returned.
			private String readLine() {
				StringBuilder buffer = null;
				try {
					int ch;
					while ((ch = reader.read()) != -1) {
						if (ch == '\r') {
							rBefore = true;
							if (buffer == null) return "";
							return buffer.toString();
						} else if (ch == '\n') {
							if (rBefore) {
								rBefore = false;
								continue;
							} else {
								rBefore = false;
								if (buffer == null) return "";
								return buffer.toString();
							}
						}
						rBefore = false;
						if (buffer == null) buffer = new StringBuilder();
						buffer.append((char) ch);
					}
				} catch (Exception e) {
					// What wrapException does with the exception is decided elsewhere; if it
					// returns normally, the code falls through to the end-of-input handling below.
					ExceptionUtils.wrapException(e);
				}
				end = true;
				close(reader);
				return buffer == null ? null : buffer.toString();
			}

			public void remove() {
				throw new UnsupportedOperationException("Method not implemented.");
			}

		};
	}

	/**
	 * The stream is wrapped in a reader with the given charset; it is closed when iteration
	 * reaches the end.
	 */
	public static Iterator<String> lineInterator(InputStream in, String charset) throws IOException {
		return lineInterator(new InputStreamReader(in, charset));
	}

	public static Iterator<String> lineInterator(File file, String charset) throws IOException {
		return lineInterator(new InputStreamReader(new FileInputStream(file), charset));
	}

	public static Iterator<String> lineInterator(String path, String charset) throws IOException {
		return lineInterator(new InputStreamReader(new FileInputStream(path), charset));
	}

	/**
	 * Wraps a single line iterator, so the lines can be read only once from the underlying reader.
	 */
	public static Iterable<String> lines(Reader reader) {
		return CollectionUtils.toIterable(lineInterator(reader));
	}

	public static Iterable<String> lines(InputStream in, String charset) throws IOException {
		return lines(new InputStreamReader(in, charset));
	}

	public static Iterable<String> lines(File file, String charset) throws IOException {
		return lines(new InputStreamReader(new FileInputStream(file), charset));
	}

	public static Iterable<String> lines(String path, String charset) throws IOException {
		return lines(new InputStreamReader(new FileInputStream(path), charset));
	}

	/**
	 * Produces GZIP format through GZIPOutputStream; finish writes the trailer without closing the
	 * in-memory stream, so its bytes are complete when read back.
	 */
	public static byte[] deflate(byte[] bs) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream dout = new GZIPOutputStream(bout);
		bytesToStream(bs, dout);
		dout.finish();
		return bout.toByteArray();
	}

	/**
	 * Reverses deflate; the GZIP stream is closed by copyStream(in, out).
	 */
	public static byte[] unDeflate(byte[] bs) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		copyStream(new GZIPInputStream(new ByteArrayInputStream(bs)), bout);
		return bout.toByteArray();
	}

	public static String toBinaryString(byte b) {
		return toString(new byte[] { b }, 2);
	}

	public static String toHexString(byte b) {
		return toString(new byte[] { b }, 16);
	}

	public static String toBinaryString(byte[] bs) {
		return toString(bs, 2);
	}

	public static String toHexString(byte[] bs) {
		return toString(bs, 16);
	}

	/**
	 * Each byte becomes a fixed number of lowercase digits: 8 in base 2, 4 in base 4 and 2 in base
	 * 16. For example, 0x0A gives "00001010" in binary and "0a" in hex, and the & 0xff keeps
	 * negative bytes from producing a minus sign.
	 */
	public static String toString(byte[] bs, int radix) {
		if (radix != 2 && radix != 4 && radix != 16) throw new IllegalArgumentException("radix must be 2,4,16");
		final StringBuilder buffer = new StringBuilder();
		int byteLength = 0;
		if (radix == 2) {
			byteLength = 8;
		} else if (radix == 4) {
			byteLength = 4;
		} else if (radix == 16) {
			byteLength = 2;
		}
		for (byte b : bs) {
			String s = Integer.toString(b & 0xff, radix);
			while (s.length() < byteLength)
				s = "0" + s;
			buffer.append(s);
		}
		return buffer.toString();
	}

	public static byte[] parseBytesWithBinary(String s) {
		return parseBytes(s, 2);
	}

	public static byte[] parseBytesWithHex(String s) {
		return parseBytes(s, 16);
	}

	/**
	 * Splits the text into chunks of the same digit count that toString uses and parses each one.
	 * A shorter last chunk is parsed as it is, so "abc" in hex gives 0xab and 0x0c, and "ff"
	 * parses to 255 before the cast gives -1.
	 */
	public static byte[] parseBytes(String s, int radix) {
		if (radix != 2 && radix != 4 && radix != 16) throw new IllegalArgumentException("radix must be 2,4,16");
		int byteLength = 0;
		if (radix == 2) {
			byteLength = 8;
		} else if (radix == 4) {
			byteLength = 4;
		} else if (radix == 16) {
			byteLength = 2;
		}
		int length = s.length();
		int bytesLength = length / byteLength;
		if (byteLength * bytesLength < length) {
			bytesLength++;
		}
		byte[] bs = new byte[bytesLength];
		for (int i = 0; i < bytesLength; i++) {
			int start = i * byteLength;
			int end = start + byteLength;
			if (end > length) {
				end = length;
			}
			String s1 = s.substring(start, end);
			bs[i] = (byte) Integer.parseInt(s1, radix);
		}
		return bs;
	}

	/**
	 * The flag b means s holds a line that next has not yet returned, which lets hasNext be called
	 * repeatedly without skipping lines. At end of input the raw reader is closed, and further
	 * hasNext calls close it again and return false.
	 */
	public static Iterator<String> readLines0(final Reader reader) {
		final BufferedReader bufferedReader = new BufferedReader(reader);
		return new Iterator<String>() {

			private String s;
			private boolean b = false;

			public boolean hasNext() {
				try {
					if (!b) {
						s = bufferedReader.readLine();
						b = true;
					}
					if (s == null) {
						reader.close();
					}
					return s != null;
				} catch (IOException e) {
					ExceptionUtils.wrapException(e);
				}
				return false;
			}

			public String next() {
				if (hasNext()) {
					b = false;
					return s;
				}
				throw new NoSuchElementException();
			}

			public void remove() {
				throw new UnsupportedOperationException("Method not implemented.");
			}
		};
	}

	/**
	 * Each call to iterator() wraps the same reader anew, so a second pass continues from wherever
	 * the reader stands, which after a full pass is the end of a closed stream.
	 */
	public static Iterable<String> readLines(final Reader reader) {
		return new Iterable<String>() {
			
			public Iterator<String> iterator() {
				return readLines0(reader);
			}
		};
	}
	
	public static Iterable<String> readLines(InputStream in, String charset) throws UnsupportedEncodingException {
		return readLines(new InputStreamReader(in, charset));
	}

	public static Iterator<String> readLines0(InputStream in, String charset) throws UnsupportedEncodingException {
		return readLines0(new InputStreamReader(in, charset));
	}

	public static Iterable<String> readLines(File file, String charset) throws IOException {
		return readLines(new FileInputStream(file), charset);
	}

	public static Iterator<String> readLines0(File file, String charset) throws IOException {
		return readLines0(new FileInputStream(file), charset);
	}

	/**
	 * Detection reads the whole file through a separate stream, and UTF-8 is used when nothing is
	 * detected.
	 */
	public static Iterable<String> readLines(File file) throws IOException {
		String charset = testCharset(file, (int) file.length());
		return readLines(new FileInputStream(file), charset == null ? "UTF-8" : charset);
	}
	
	public static Iterator<String> readLines0(File file) throws IOException {
		String charset = testCharset(file, (int) file.length());
		return readLines0(new FileInputStream(file), charset == null ? "UTF-8" : charset);
	}

	/**
	 * Reads byte by byte up to '\n' and drops one '\r' before it, so "ab\r\n" gives "ab". The
	 * buffer doubles from 1024 bytes as needed, and a stream that ends before any '\n' throws
	 * EOFException and discards the partial line.
	 */
	public static String readLine(InputStream in, String charset) throws IOException {
		byte[] bs = new byte[1024];
		int l = 0;
		while (true) {
			int c = in.read();
			if (c < 0) throw new EOFException();
			if (c == '\n') {
				if (l > 0 && bs[l - 1] == '\r') l--;
				return new String(bs, 0, l, charset);
			}
			if (l == bs.length) bs = Arrays.copyOf(bs, l * 2);
			bs[l++] = (byte) c;
		}
	}

	public static URL getURL(String s, Class<?> c) throws IOException {
		URL url = null;
		int index = s.indexOf(':');
		if (index <= 1) {
			url = c.getResource(s);
			if (url == null) {
				s = SystemConfig.getInstance().getRealPath(s);
				index = s.indexOf(':');
				if (index >= 0) s = s.substring(index + 1);
				s = "file://" + s.replaceAll("\\\\", "/");
			}
		}
		if (url == null) {
			url = new URL(s);
		}
		return url;
	}

}
