/*
 * Keeps one RedisClientPool per factory and creates it on first use from the inherited settings.
 */
package net.galnenia.nest.cache;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.nest.cache.redis.RedisClientPool;

public abstract class RedisBaseFactory extends RedisBaseFactory0 {
    protected RedisClientPool pool;

    /**
     * Synchronized so that concurrent first calls create one pool. While ip is empty it returns
     * null and tries again on the next call. setPool can supply a pool instead.
     */
    public synchronized RedisClientPool getPool() throws Exception {
        if (pool == null) {
            if (!StringUtils.isEmpty(getIp())) {
                pool = createPool();
            }
        }
        return pool;
    }
    public void setPool(RedisClientPool pool) {
        this.pool = pool;
    }
}
