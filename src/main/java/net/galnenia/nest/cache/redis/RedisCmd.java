/*
 * Holds the names of Redis commands as string constants, grouped by the kind of data they act on.
 * RedisClientBase implements this interface so it can use the names unqualified, as it does with
 * AUTH, PING and QUIT.
 */
package net.galnenia.nest.cache.redis;

/**
 * Interface fields are implicitly public static final, so each name is a compile-time constant
 * that is inlined where it is used.
 */
public interface RedisCmd {
	/**
	 * Connection commands, used for authentication, health checks and ending a session.
	 */
	String AUTH = "AUTH";
	String PING = "PING";
	String QUIT = "QUIT";
	String SELECT = "SELECT";
	
	/**
	 * Commands on whole keys and on plain string values.
	 */
	String GET = "GET";
	String SET = "SET";
	String SETNX = "SETNX";
	String SETEX = "SETEX";
	String APPEND = "APPEND";
	String EXISTS = "EXISTS";
	String DEL = "DEL";
	String EXPIRE = "EXPIRE";
	String EXPIREAT = "EXPIREAT";
	String TTL = "TTL";
	String KEYS = "KEYS";
	String MOVE = "MOVE";
	String PERSIST = "PERSIST";
	String RANDOMKEY = "RANDOMKEY";
	String RENAME = "RENAME";
	String RENAMENX = "RENAMENX";
	String TYPE = "TYPE";
	
	/**
	 * Counters, bit and range operations on string values, and multi-key get and set.
	 */
	String INCR = "INCR";
	String DECR = "DECR";
	String INCRBY = "INCRBY";
	String DECRBY = "DECRBY";
	String GETBIT = "GETBIT";
	String SETBIT = "SETBIT";
	String GETSET = "GETSET";
	String GETRANGE = "GETRANGE";
	String SETRANGE = "SETRANGE";
	String MGET = "MGET";
	String MSET = "MSET";
	String MSETNX = "MSETNX";
	String STRLEN = "STRLEN";
	
	/**
	 * Hash commands, which work on fields inside a single key.
	 */
	String HGET = "HGET";
	String HSET = "HSET";
	String HKEYS = "HKEYS";
	String HDEL = "HDEL";
	String HLEN = "HLEN";
	String HEXISTS = "HEXISTS";
	String HGETALL = "HGETALL";
	String HINCRBY = "HINCRBY";
	String HMGET = "HMGET";
	String HMSET = "HMSET";
	String HSETNX = "HSETNX";
	String HVALS = "HVALS";
	
	
	/**
	 * List commands, working at either end or at an index.
	 */
	String LINDEX = "LINDEX";
	String LSET = "LSET";
	String LINSERT = "LINSERT";
	String LPUSH = "LPUSH";
	String LPUSHX = "LPUSHX";
	String RPUSH = "RPUSH";
	String RPUSHX = "RPUSHX";
	String LPOP = "LPOP";
	String RPOP = "RPOP";
	String LLEN = "LLEN";
	String LRANGE = "LRANGE";
	String LREM = "LREM";
	String LTRIM = "LTRIM";
	String LPOS = "LPOS";
	
	/**
	 * Set commands on unordered unique members.
	 */
	String SADD = "SADD";
	String SCARD = "SCARD";
	String SISMEMBER = "SISMEMBER";
	String SMEMBERS = "SMEMBERS";
	String SPOP = "SPOP";
	String SRANDMEMBER = "SRANDMEMBER";
	String SREM = "SREM";
	
	/**
	 * Sorted set commands, where each member carries a numeric score.
	 */
	String ZADD = "ZADD";
	String ZCARD = "ZCARD";
	String ZCOUNT = "ZCOUNT";
	String ZINCRBY = "ZINCRBY";
	String ZRANGE = "ZRANGE";
	String ZRANGEBYSCORE = "ZRANGEBYSCORE";
	String ZRANK = "ZRANK";
	String ZREM = "ZREM";
	String ZREMRANGEBYRANK = "ZREMRANGEBYRANK";
	String ZREMRANGEBYSCORE = "ZREMRANGEBYSCORE";
	String ZREVRANGE = "ZREVRANGE";
	String ZREVRANGEBYSCORE = "ZREVRANGEBYSCORE";
	String ZREVRANK = "ZREVRANK";
	String ZSCORE = "ZSCORE";
	
	/**
	 * Publish and subscribe; the P forms match channel patterns instead of exact channel names.
	 */
	String PUBLISH = "PUBLISH";
	String SUBSCRIBE = "SUBSCRIBE";
	String UNSUBSCRIBE = "UNSUBSCRIBE";
	String PSUBSCRIBE = "PSUBSCRIBE";
	String PUNSUBSCRIBE = "PUNSUBSCRIBE";
	
	/**
	 * Runs a Lua script on the server.
	 */
	String EVAL = "EVAL";
	
	/**
	 * Reads or changes server configuration.
	 */
	String CONFIG = "CONFIG";
}
