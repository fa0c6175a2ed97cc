/*
 * Hands out named Redis locks. A single RedisLockContainer is built lazily over the shared pool
 * with the db and expires settings, and newInstance asks it for the lock with the bean's name.
 */
package net.galnenia.nest.cache;

import java.lang.reflect.Type;

import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.cache.redis.RedisLockContainer;

public class RedisLockFactory extends RedisBaseFactory {
    private RedisLockContainer lockContainer;
    private int db = -1;
    private int expires;

    public int getDb() {
        return db;
    }

    public void setDb(int db) {
        this.db = db;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * Built on the first call from the db and expires values at that moment; setters called later
     * do not change it.
     */
    public RedisLockContainer getLockContainer() throws Exception {
        if (lockContainer == null) {
            lockContainer = new RedisLockContainer(getPool(), db, expires);
        }
        return lockContainer;
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return getLockContainer().getLock(name);
    }
}
