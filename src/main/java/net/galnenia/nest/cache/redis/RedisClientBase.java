/*
 * Keeps one TCP connection to a Redis server and sends commands over it through RedisUtils, which
 * does the request encoding and reply parsing. Construction only records host, port, password,
 * serializer and log. init() opens the socket and authenticates, and reset() closes it and opens
 * it again. Each cmd overload times the call when a log is set. On an IOException or
 * RedisException it reconnects via reset() and then rethrows the original error, so the next call
 * works on a fresh socket. Helper methods turn values, maps and arrays into byte arrays for
 * requests, and turn replies back into strings, lists or deserialized objects.
 */
package net.galnenia.nest.cache.redis;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;

public class RedisClientBase implements Closeable, RedisCmd{
	/**
	 * The standard Redis port, used by the constructors that take no port argument.
	 */
	public static final int DEFAULTPORT = 6379;
	
	/**
	 * The one connection every command uses; it is null until init() runs and is replaced each
	 * time reset() reconnects.
	 */
	protected Socket socket;
	/**
	 * Used only by toBytes(Object) and toObject; the main constructor replaces a null argument
	 * with the default serializer.
	 */
	protected ObjectSerializer serializer;
	protected String ip;
	protected int port;
	protected String password;
	/**
	 * Optional; when it is null, the logging helpers do nothing and no command timing is taken.
	 */
	protected Log log;
	
	/**
	 * Every other constructor ends up here; it opens no connection, so the socket stays null until
	 * init() is called.
	 */
	public RedisClientBase(String ip, int port, String password, ObjectSerializer serializer) {
		this.ip = ip;
		this.port = port;
		this.password = password;
		if(serializer==null) {
			serializer = ObjectSerializers.getDefaultObjectSerializer();
		}
		this.serializer = serializer;
	}
	public RedisClientBase(String ip, int port, String password) throws IOException, RedisException {
		this(ip, port, password, null);
	}
	public RedisClientBase(String ip, int port, ObjectSerializer serializer) throws IOException, RedisException {
		this(ip, port, null, serializer);
	}
	public RedisClientBase(String ip, int port) throws IOException, RedisException {
		this(ip, port, null, null);
	}
	public RedisClientBase(String ip, String password, ObjectSerializer serializer) throws IOException, RedisException {
		this(ip, DEFAULTPORT,password, serializer);
	}
	/**
	 * this(ip, null, serializer) resolves to the (String, String, ObjectSerializer) form because
	 * null cannot be an int, so the password is null and the port is 6379.
	 */
	public RedisClientBase(String ip, ObjectSerializer serializer) throws IOException, RedisException {
		this(ip, null, serializer);
	}
	public RedisClientBase(String ip) throws IOException, RedisException {
		this(ip, null, null);
	}
	
	/**
	 * Copies the connection settings and the log but not the socket, so the copy must call init()
	 * to connect on its own.
	 */
	public RedisClientBase(RedisClientBase base) {
		this(base.getIp(), base.getPort(), base.getPassword(), base.getSerializer());
		setLog(base.log);
	}
	
	public void setLog(Log log) {
		this.log = log;
	}
	
	/**
	 * Order matters: the socket must exist before auth(), because AUTH is sent directly over
	 * this socket. An empty or null password skips AUTH.
	 */
	protected void init() throws IOException, RedisException {
		socket = createSocket();
		if(!StringUtils.isEmpty(password)) {
			auth();
		}
	}
	
	/**
	 * Errors while closing are ignored because the old connection is often already broken. The
	 * socket is then cleared and init() reconnects and re-authenticates; any exception from init()
	 * propagates to the caller.
	 */
	protected void reset() throws IOException, RedisException {
		try { free(); }catch(Throwable ex){}
		
		socket = null;
		init();
	}
	
	public ObjectSerializer getSerializer() {
		return serializer;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	protected Socket createSocket() throws IOException {
		Socket socket = new Socket(ip, port);
		// TCP_NODELAY turns off Nagle's algorithm, so small requests are sent at once instead of
		// waiting to be coalesced.
		socket.setTcpNoDelay(true);
		return socket;
	}
	
	/**
	 * These helpers are no-ops when no log has been set.
	 */
	protected void info(String msg) {
		if(log!=null) log.info(msg);
	}
	protected void debug(String msg) {
		if(log!=null) log.debug(msg);
	}
	protected void error(String msg) {
		if(log!=null) log.error(msg);
	}
	protected void error(Throwable e) {
		if(log!=null) log.error(e);
	}
	protected void error(String msg, Throwable e) {
		if(log!=null) log.error(msg, e);
	}
	/**
	 * Sends the arguments exactly as given and logs no timing line. The failure path is the same
	 * in every overload: reset() tries to reconnect, its own failure is only logged, and the
	 * original exception is then rethrown so the caller still sees why the command failed.
	 */
	public Object cmd(byte[]... datas) throws IOException, RedisException {
		try {
			return RedisUtils.cmd(socket, datas);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}
	}
	public Object cmd(String cmd) throws RedisException, IOException {
		long start = 0;
		// start stays 0 when there is no log, and it is read only under the same null check in
		// finally. So no bogus duration is logged, and the duration is logged on failure as well
		// as success.
		if(log!=null) start = System.currentTimeMillis();
		try {
			return RedisUtils.cmd(socket, cmd);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, byte[]... datas) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, datas);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key, byte[]... datas) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, datas);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				// Example: a GET on key user:1 that takes 3 ms logs "GET user:1;consume 3 ms".
				log.debug(cmd+" "+key+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key, String field) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, field);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+","+field+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key, String field, String value) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, field, value);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+","+field+","+value+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String... ps) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, ps);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				// StringUtils.concat joins ps with commas only for the log line.
				log.debug(cmd+" "+StringUtils.concat(ps, ",")+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key, String... ps) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, ps);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+","+StringUtils.concat(ps, ",")+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	/**
	 * A single byte[] argument matches this fixed-arity overload before the byte[]... varargs
	 * form, because Java picks non-varargs candidates first.
	 */
	public Object cmd(String cmd, String key, byte[] data) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, data);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key, String field, byte[] data) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, field, data);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+","+field+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	public Object cmd(String cmd, String key, byte[] data1, byte[] data2) throws RedisException, IOException {
		long start = 0;
		if(log!=null) {
			start = System.currentTimeMillis();
		}
		try {
			return RedisUtils.cmd(socket, cmd, key, data1, data2);
		}catch(IOException | RedisException ex) {
			try {
				reset();
			}catch(Throwable e) {
				if(log!=null) log.error(e);
			}
			throw ex;
		}finally{
			if(log!=null) {
				log.debug(cmd+" "+key+";consume "+(System.currentTimeMillis()-start)+" ms");
			}
		}
	}
	
	/**
	 * Passes only when the reply is a String equal to state; every other reply, including null,
	 * throws. A byte[] reply is decoded with the platform default charset only to build the
	 * message, e.g. checkOk on the String "NO" throws "require OK,but NO".
	 */
	protected void checkState(Object result, String state) throws RedisException{
		if(result instanceof String) {
			if( state.equals(result) ) {
				return;
			}
			throw new RedisException("require "+ state +",but "+result);
		}
		
		if(result instanceof byte[]) {
			result = new String((byte[])result);
		}
		throw new RedisException("require "+ state +",but "+result);
	}
	
	protected void checkOk(Object result) throws RedisException {
		checkState(result, "OK");
	}

	/**
	 * The String and primitive forms delegate to RedisUtils, and only the Object overload uses the
	 * serializer. The choice follows the static type, so a String held in an Object variable is
	 * serialized rather than sent as text.
	 */
	public byte[] toBytes(String value) {
		return RedisUtils.toBytes(value);
	}
	public byte[] toBytes(int value) {
		return RedisUtils.toBytes(value);
	}
	public byte[] toBytes(long value) {
		return RedisUtils.toBytes(value);
	}
	public byte[] toBytes(byte value) {
		return RedisUtils.toBytes(value);
	}
	public byte[] toBytes(float value) {
		return RedisUtils.toBytes(value);
	}
	/**
	 * A null value becomes a null element instead of serialized bytes.
	 */
	public byte[] toBytes(Object value) throws IOException {
		if(value==null) {
			return null;
		}
		return serializer.serialize(value);
	}
	
	public String toString(Object value) {
		return RedisUtils.toString(value);
	}
	public Float toFloat(Object value) {
		return RedisUtils.toFloat(value);
	}
	public String[] toStringArray(Object value) {
		return RedisUtils.toStringArray(value);
	}
	public byte[][] toBytesArray(Object value) {
		return RedisUtils.toBytesArray(value);
	}
	public List<String> toStringList(Object value) {
		return RedisUtils.toStringList(value);
	}
	public boolean toBoolean(Object value) {
		return RedisUtils.toBoolean(value);
	}
	/**
	 * Any deserialization failure, not just the declared exceptions, yields null, so a corrupt
	 * value looks the same as a missing one.
	 */
	public Object toObject(byte[] value) throws IOException, ClassNotFoundException {
		if(value==null) {
			return null;
		}
		try {
			return serializer.deserialize(value);
		}catch(Throwable ex) {
			return null;
		}
	}
	/**
	 * Each element of an Object[] reply is cast to byte[] and deserialized, and a null element
	 * stays null. A lone byte[] becomes a one-element array, and any other reply, or an element
	 * that is not a byte[], throws ClassCastException.
	 */
	protected Object[] toObjectArray(Object value) throws ClassNotFoundException, IOException {
		if(value == null) {
			return null;
		}
		if(value instanceof Object[]) {
			Object[] datas = (Object[]) value;
			Object[] array = new Object[datas.length];
			for(int i=0; i<datas.length; i++) {
				array[i] = toObject((byte[])datas[i]);
			}
			return array;
		}else if(value instanceof byte[]) {
			return new Object[] { toObject((byte[])value) };
		}
		throw new ClassCastException(value.getClass().getName());
	}
	protected List<Object> toObjectList(Object value) throws ClassNotFoundException, IOException{
		if(value == null) {
			return null;
		}
		// Arrays.asList gives a fixed-size list backed by the array, so add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(toObjectArray(value));
	}
	protected byte[][] bytesMapToBytesArray(String cmd, Map<String, byte[]> map) {
		// The (String[]) cast passes null as the whole varargs array, not as an array holding one
		// null, so no extra arguments are added.
		return bytesMapToBytesArray(cmd, map, (String[])null);
	}
	/**
	 * The layout is cmd, then ps, then key/value pairs in map iteration order. Example: cmd HMSET,
	 * ps {user} and map {a=x, b=y} give length 2*2+1+1 = 6, filled as HMSET, user, a, x, b, y. map
	 * must not be null, and its byte[] values are placed without copying.
	 */
	protected byte[][] bytesMapToBytesArray(String cmd, Map<String, byte[]> map, String... ps) {
		int length = 2 * map.size() + 1;
		if(ps!=null) {
			length += ps.length;
		}
		byte[][] bytesArray = new byte[length][];
		bytesArray[0] = RedisClientBase.this.toBytes(cmd);
		int index = 1;
		if(ps!=null) {
			for(String p: ps) {
				bytesArray[index++] = RedisClientBase.this.toBytes(p);
			}
		}
		for(Map.Entry<String, byte[]> entry: map.entrySet()) {
			bytesArray[index++] = RedisClientBase.this.toBytes(entry.getKey());
			bytesArray[index++] = entry.getValue();
		}
		
		return bytesArray;
	}
	
	protected byte[][] stringMapToBytesArray(String cmd, Map<String, String> map) {
		return stringMapToBytesArray(cmd, map, (String[])null);
	}
	/**
	 * Same layout as bytesMapToBytesArray, but values are encoded as text by the String overload
	 * of toBytes.
	 */
	protected byte[][] stringMapToBytesArray(String cmd, Map<String, String> map, String... ps) {
		int length = 2 * map.size() + 1;
		if(ps!=null) {
			length += ps.length;
		}
		byte[][] bytesArray = new byte[length][];
		bytesArray[0] = RedisClientBase.this.toBytes(cmd);
		int index = 1;
		if(ps!=null) {
			for(String p: ps) {
				bytesArray[index++] = RedisClientBase.this.toBytes(p);
			}
		}
		for(Map.Entry<String, String> entry: map.entrySet()) {
			bytesArray[index++] = RedisClientBase.this.toBytes(entry.getKey());
			bytesArray[index++] = RedisClientBase.this.toBytes(entry.getValue());
		}
		return bytesArray;
	}
	/**
	 * Values go through toBytes(Object) and are serialized, so a null value leaves a null element;
	 * keys and ps are encoded as text.
	 */
	protected byte[][] objectMapToBytesArray(String cmd, Map<String, Object> map, String... ps) throws IOException {
		int length = 2 * map.size() + 1;
		if(ps!=null) {
			length += ps.length;
		}
		byte[][] bytesArray = new byte[length][];
		bytesArray[0] = RedisClientBase.this.toBytes(cmd);
		int index = 1;
		if(ps!=null) {
			for(String p: ps) {
				bytesArray[index++] = toBytes(p);
			}
		}
		for(Map.Entry<String, Object> entry: map.entrySet()) {
			bytesArray[index++] = RedisClientBase.this.toBytes(entry.getKey());
			bytesArray[index++] = RedisClientBase.this.toBytes(entry.getValue());
		}
		
		return bytesArray;
	}
	/**
	 * The layout is cmd, then ps, then one serialized element per object. The length is
	 * objs.length + 1 + ps.length, so 3 objects with one p give 5; objs must not be null.
	 */
	protected byte[][] objectArrayToBytesArray(String cmd, Object[] objs, String... ps) throws IOException{
		int length = objs.length+1;
		if(ps!=null) {
			length += ps.length;
		}
		byte[][] bytesArray = new byte[length][];
		bytesArray[0] = RedisClientBase.this.toBytes(cmd);
		
		int index = 1;
		if(ps!=null) {
			for(String p: ps) {
				bytesArray[index++] = RedisClientBase.this.toBytes(p);
			}
		}
		for(Object obj : objs) {
			bytesArray[index++] = RedisClientBase.this.toBytes(obj);
		}
		return bytesArray;
	}
	
	protected void auth() throws IOException, RedisException {
		// Calls RedisUtils directly instead of cmd(), because a rejected password would otherwise
		// trigger reset(), which runs init() and auth() again and recurses.
		checkOk(RedisUtils.cmd(socket, AUTH, password));
	}
	
	public void ping() throws IOException, RedisException {
		// Goes through cmd(PING), so a failed ping also reconnects before the exception reaches
		// the caller.
		checkState(cmd(PING), "PONG");
	}
	
	protected void quit() throws IOException, RedisException {
		// Sent directly on the socket and the reply is not checked.
		RedisUtils.cmd(socket, QUIT);
	}
	
	/**
	 * QUIT is sent before closing so the server ends the session. Errors from both steps are
	 * swallowed, so free() is best-effort. QUIT is sent directly on the socket, so a failure does
	 * not trigger reset().
	 */
	protected void free() throws IOException {
		if(socket!=null) {
			try {
				quit();
			}catch(Throwable ex) {}
			if(socket!=null) 
				try {
					socket.close();
				}catch(Throwable ex) {}
		}
	}
	
	/**
	 * Here close() only frees the connection; free() stays callable even where a subclass gives
	 * close() another meaning.
	 */
	@Override
	public void close() throws IOException {
		free();
	}
}
