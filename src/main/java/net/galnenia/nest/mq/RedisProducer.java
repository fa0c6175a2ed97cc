/*
 * Publishes each message to the Redis channel named by the key. A client is borrowed from the pool
 * for each call and closed afterwards, even when publishing fails.
 */
package net.galnenia.nest.mq;

import net.galnenia.commons.mq.AbstractMsgProducer;
import net.galnenia.nest.cache.redis.RedisClient;
import net.galnenia.nest.cache.redis.RedisClientPool;

public class RedisProducer extends AbstractMsgProducer {

	private RedisClientPool pool;

	public RedisProducer(RedisClientPool pool,String key){
		super(key);
		this.pool = pool;
	}

	@Override
	public void publish(Object message,String key) throws Exception{

		RedisClient client = pool.get();
		try{
			client.publishObject(key,message);
		}finally{
			client.close();
		}
	}

}
