/*
 * Reads log lines, passes each one to the subclass's parseLine and sorts the results into groups.
 * A LogItem opens an entry in the current group, a LogItemClose closes the matching entry, and a
 * LogEnd moves the current group into the list. Call start first, with a pool filter or null, to
 * reset state. Call end last, so the open group is kept and each group collects its still-open
 * entries.
 */
package net.galnenia.commons.pool.loganalyse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.galnenia.commons.util.IOUtils;

public abstract class LogAnalyser {
	private int timeOut;
	private List<LogGroup> groups = new ArrayList<LogGroup>();
	private LogGroup currentGroup = null;
	private String charset;
	private String pool;

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public List<LogGroup> getGroups() {
		return groups;
	}

	private LogGroup getCurrentGroup() {
		// The group is created only on first use, so a LogEnd with no records before it adds no
		// empty group.
		if (currentGroup == null) {
			currentGroup = new LogGroup();
		}
		return currentGroup;
	}

	public void start(String pool) {
		this.pool = pool;
		groups.clear();
		currentGroup = null;
	}

	public void end() {
		if (currentGroup != null) {
			groups.add(currentGroup);
		}
		for (LogGroup group : groups) {
			group.end();
		}
	}

	public void analyse(String path) throws Exception {
		analyse(new File(path));
	}

	public void analyse(File file) throws Exception {
		if (file.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				// With no charset set, the platform default charset is used.
				analyse(charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset));
			} finally {
				IOUtils.close(in);
			}
		} else if (file.isDirectory()) {
			// A directory's files are analysed oldest-modified first, and subdirectories are
			// walked the same way. A path that is neither a file nor a directory is ignored.
			File[] files = file.listFiles();
			// 按修改时间先后分析
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File o1, File o2) {
					return Long.compare(o1.lastModified(), o2.lastModified());
				}

			});
			for (File file1 : files) {
				analyse(file1);
			}
		}
	}

	public void analyseLine(String line) throws Exception {
		// Empty lines are skipped. A line that fails to parse is printed with its stack trace and
		// then skipped, so analysis goes on.
		if (line.length() > 0) {
			Object obj = null;
			try {
				obj = parseLine(line);
			} catch (Exception ex) {
				System.err.println(line);
				ex.printStackTrace();
			}
			if (obj != null) {
				if (obj instanceof LogItem) {
					// A null pool filter accepts records from every pool.
					if (pool == null || pool.equals(((LogItem) obj).getPool())) {
						getCurrentGroup().putItem((LogItem) obj);
					}
				} else if (obj instanceof LogItemClose) {
					LogItemClose itemClose = (LogItemClose) obj;
					if (pool == null || pool.equals(itemClose.getPool())) {
						getCurrentGroup().closeItem(itemClose, timeOut);
					}
				} else if (obj instanceof LogEnd) {
					if (currentGroup != null) {
						groups.add(currentGroup);
						currentGroup = null;
					}
				}
			}
		}
	}

	public void analyse(Reader reader) throws Exception {
		try {
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				analyseLine(line);
			}
		} finally {
			IOUtils.close(reader);
		}
	}

	protected abstract Object parseLine(String line) throws Exception;
}
