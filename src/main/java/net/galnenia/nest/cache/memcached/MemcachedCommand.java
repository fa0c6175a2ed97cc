/*
 * Defines the memcached operations as calls that each take the Socket to talk over, so opening,
 * reusing and closing connections stays with the caller. The factory chooses BinaryCommand or
 * LineCommand as the implementation. Failures surface as IOException for transport problems or
 * MemcachedException. Besides single-key reads and writes, it covers counters, flush, version,
 * stats and a cache dump.
 */
package net.galnenia.nest.cache.memcached;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;

public interface MemcachedCommand {

	public void noop(Socket socket) throws IOException, MemcachedException;

	public void quit(Socket socket) throws IOException, MemcachedException;

	/**
	 * Returns the item as MemcachedData, which carries value bytes, flags and a cas number.
	 */
	public MemcachedData get(Socket socket, String key) throws IOException, MemcachedException;

	public long set(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
			MemcachedException;

	public long add(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
			MemcachedException;

	public long replace(Socket socket, String key, byte[] value, int flags, int expiration) throws IOException,
			MemcachedException;

	/**
	 * Takes the cas number read earlier, for example from get, next to the usual value, flags and
	 * expiration.
	 */
	public long cas(Socket socket, String key, long cas, byte[] value, int flags, int expiration) throws IOException,
			MemcachedException;

	public boolean delete(Socket socket, String key) throws IOException, MemcachedException;

	public boolean keyExists(Socket socket, String key) throws IOException, MemcachedException;

	/**
	 * Takes an initial value and an expiration as well as the delta; decrement has the same shape.
	 */
	public long increment(Socket socket, String key, long delta, long initial, int expiration) throws IOException,
			MemcachedException;

	public long decrement(Socket socket, String key, long delta, long initial, int expiration) throws IOException,
			MemcachedException;

	public void flush(Socket socket, int delay) throws IOException, MemcachedException;

	public String version(Socket socket) throws IOException, MemcachedException;

	/**
	 * Stats come back as a map of name to value strings; args selects which group is asked for.
	 */
	public Map<String, String> stat(Socket socket, String args) throws IOException, MemcachedException;

	public boolean touch(Socket socket, String key, int expiration) throws IOException, MemcachedException;

	public MemcachedData gat(Socket socket, String key, int expiration) throws IOException, MemcachedException;

	public long append(Socket socket, String key, byte[] value) throws IOException, MemcachedException;

	public long prepend(Socket socket, String key, byte[] value) throws IOException, MemcachedException;

	/**
	 * Fills the caller's list instead of returning one, so the caller allocates it and may pass
	 * one already holding items.
	 */
	public void statCacheDump(Socket socket, int slabId, int limit, List<DumpItem> items) throws IOException,
			MemcachedException;

}
