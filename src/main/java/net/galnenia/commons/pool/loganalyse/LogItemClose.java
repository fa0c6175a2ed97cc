package net.galnenia.commons.pool.loganalyse;

import java.util.Date;

/**
 * An object put back into a pool, read from a "put object N back to pool" log line.
 */
public class LogItemClose {
	/**
	 * Pool name and object id are the two fields a LogItemKey compares when matching this return
	 * with its take.
	 */
	private String pool;
	private String no;
	private Date endTime;
	/**
	 * An int, so a cost past Integer.MAX_VALUE does not fit.
	 */
	private int costTime;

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

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public int getCostTime() {
		return costTime;
	}

	public void setCostTime(int costTime) {
		this.costTime = costTime;
	}
}
