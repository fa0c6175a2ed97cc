package net.galnenia.commons.pool.loganalyse;

import java.util.Date;

/**
 * One object taken from a pool, read from a "get a object from pool" log line: where it was taken
 * (class, method, line), when, from which pool and with which id. The matching "put ... back"
 * line adds the end time and the time used.
 */
public class LogItem {
	private String className;
	private String methodName;
	/**
	 * The caller's class, method and line, as PrintableLog writes them into the log line.
	 */
	private int lineNumber;
	private Date startTime;
	private Date endTime;
	private String pool;
	private String no;
	/**
	 * Filled in from the matching "put ... back" line, and 0 until then.
	 */
	private int costTime;

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getPool() {
		return pool;
	}

	public void setPool(String pool) {
		this.pool = pool;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public int getCostTime() {
		return costTime;
	}

	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}

	/**
	 * The call site that took the object, as class.method:line.
	 */
	public String getPath() {
		return className + "." + methodName + ":" + lineNumber;
	}
}
