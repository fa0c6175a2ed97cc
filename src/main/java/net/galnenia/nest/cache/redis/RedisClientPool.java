/*
 * Pools RedisClient connections to one server on top of the shared Pool class. createObject()
 * gives each client a close() that hands it back to the pool, while freeObject() calls free() to
 * really end the connection. isAvailable() checks a client with PING. The pool also holds one
 * lazily started RedisSubscribe that is shared by every listener added through
 * addSubscribeListener.
 */
package net.galnenia.nest.cache.redis;

import java.io.IOException;

import net.galnenia.commons.log.LightLog;
import net.galnenia.commons.log.Log;
import net.galnenia.commons.pool.Pool;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;

public class RedisClientPool extends Pool<RedisClient> {
	
	private String ip;
	private int port;
	private String password;
	private ObjectSerializer serializer;
	private RedisSubscribe defaultSubscribe;
	
	private Log log;
	
	public RedisClientPool(String ip, int port, String password) {
		super("redis_pool");
		this.ip = ip;
		this.port = port;
		this.password = password;
		
		// Defaults set at construction; callers can change them through setMax and setOptimize.
		setMax(500);
		setOptimize(100);
	}
	
	public RedisClientPool(String ip, int port) {
		this(ip, port, null);
	}
	
	
	public RedisClientPool(String ip, String password) {
		this(ip, RedisClientBase.DEFAULTPORT, password);
	}
	
	public RedisClientPool(String ip) {
		this(ip, RedisClientBase.DEFAULTPORT, null);
	}
	
	/**
	 * Kept so clients created later get the same log, and also passed to the base pool.
	 */
	public void setLog(Log log) {
		this.log = log;
		super.setLog(log);
	}
	

	@Override
	public void setInit(int init) {
		super.setInit(init);
	}


	@Override
	public void setMax(int max) {
		super.setMax(max);
	}

	@Override
	public void setOptimize(int optimize) {
		super.setOptimize(optimize);
	}

	@Override
	public void setOvertime(int overtime) {
		super.setOvertime(overtime);
	}

	@Override
	public void setMaxidles(int maxidles) {
		super.setMaxidles(maxidles);
	}

	@Override
	public void setMaxTime(int maxTime) {
		super.setMaxTime(maxTime);
	}

	@Override
	public void setPingInterval(int pingInterval) {
		super.setPingInterval(pingInterval);
	}

	@Override
	public void setLog(LightLog log) {
		super.setLog(log);
	}

	@Override
	public void init() throws Exception {
		super.init();
	}

	public ObjectSerializer getSerializer() {
		return serializer;
	}

	public void setSerializer(ObjectSerializer serializer) {
		this.serializer = serializer;
	}
	
	@Override
	protected RedisClient createObject() throws Exception {
		// close() is redefined so that closing a borrowed client, e.g. with try-with-resources,
		// returns it to the pool instead of ending the connection.
		RedisClient redisClient = new RedisClient(ip, port, password, serializer) {
			@Override
			public void close() {
				RedisClientPool.this.release(this);
			}
		};
		redisClient.setLog(log);
		return redisClient;
	}

	@Override
	protected void init(RedisClient obj) throws Exception {
		ObjectSerializer serializer = getSerializer();
		// The fallback keeps a client from receiving a null serializer when setSerializer was
		// never called.
		if(serializer == null) {
			serializer = ObjectSerializers.getDefaultObjectSerializer();
		}
		obj.setSerializer(serializer);
	}

	@Override
	protected void freeObject(RedisClient obj) throws Exception {
		obj.free();
	}

	@Override
	public boolean isAvailable(RedisClient obj) {
		try {
			// A failed ping also makes the client reconnect inside cmd() before false is returned.
			obj.ping();
			return true;
		} catch (IOException|RedisException ex) {
			return false;
		}
	}
	
	public RedisSubscribe getSubscribe() {
		// Returns a new subscriber that has not been started, on each call; the caller owns it.
		return new RedisSubscribe(ip, port, password, serializer);
	}
	
	/**
	 * synchronized so concurrent first calls start only one subscriber. The field is set only
	 * after start() succeeds, so a failed start is tried again on the next call.
	 */
	public synchronized RedisSubscribe getDefaultSubscribe() throws Exception {
		if(defaultSubscribe==null) {
			RedisSubscribe subscribe = getSubscribe();
			subscribe.start();
			defaultSubscribe = subscribe;
		}
		return defaultSubscribe;
	}
	
	public void addSubscribeListener(String channel, RedisSubscribeListener listener) throws Exception {
		RedisSubscribe subscribe = getDefaultSubscribe();
		subscribe.psubscribe(channel);
		// Each call adds another listener to the shared subscriber, and it forwards only messages
		// whose channel equals the given string exactly.
		subscribe.addListener((receivedChannel, value, sub)->{
			if(receivedChannel.equals(channel)) {
				listener.process(receivedChannel, value, sub);
			}
		});
	}
}
