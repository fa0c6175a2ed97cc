/*
 * A stored item as read back: value bytes, flags and cas number.
 */
package net.galnenia.nest.cache.memcached;

public interface MemcachedData {

	public byte[] getValue();

	public int getFlags();

	public long getCas();

}
