/*
 * Keeps one RedisLock per name in a map and creates it on the first getLock with this container's
 * pool, db and expire. The first getLock also registers a pool subscribe listener. The listener
 * takes the message body as a lock name and wakes the threads waiting on that lock's lockSyn.
 */
package net.galnenia.nest.cache.redis;

import java.util.HashMap;
import java.util.Map;

public class RedisLockContainer {

    private Map<String,RedisLock> locks = new HashMap<>();
    private boolean inited;
    private RedisClientPool pool;
    /**
     * Stays -1 when a constructor takes no db, so locks never issue SELECT.
     */
    private int db = -1;
    private int expire;

    public RedisLockContainer(RedisClientPool pool,int db,int expire){
        this.pool = pool;
        this.db = db;
        this.expire =expire;
    }

    public RedisLockContainer(RedisClientPool pool){
        this.pool = pool;
        this.expire = RedisLock.DEFAULT_EXPIRE;
    }

    public RedisLockContainer(RedisClientPool pool,int expire){
        this.pool = pool;
        this.expire = expire;
    }

    public RedisClientPool getPool(){
        return pool;
    }

    public int getDb(){
        return db;
    }

    public int getExpire(){
        return expire;
    }

    private void init() throws Exception {
        if(inited) return;

        pool.addSubscribeListener("$$cyan$$lock",(channel,value,subscribe) -> {
            String name = new String(value);

            RedisLock lock;
            // The map is read under the container monitor, the same one getLock holds while
            // filling the map.
            synchronized (this) {
                lock = locks.get(name);
            }

            if(lock != null) {
                synchronized (lock.lockSyn) {
                    lock.lockSyn.notifyAll();
                }

            }
        });
        inited = true;
    }
    public synchronized RedisLock getLock(String name) throws Exception {
        init();
        return locks.computeIfAbsent(name,key->new RedisLock(pool,db,key,expire));
    }
}
