package net.galnenia.commons.pool.loganalyse;

import java.util.Objects;

/**
 * Matches a taken object with its return: the pool name and the object id.
 */
public class LogItemKey {
	private final String pool;
	private final String no;

	public LogItemKey(String pool, String no) {
		this.pool = pool;
		this.no = no;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LogItemKey)) {
			return false;
		}
		LogItemKey key = (LogItemKey) obj;
		// Objects.equals lets either field be null; two keys whose fields are both null are equal.
		return Objects.equals(pool, key.pool) && Objects.equals(no, key.no);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields as equals, so equal keys land in the same hash bucket.
		return Objects.hash(pool, no);
	}
}
