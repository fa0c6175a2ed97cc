/*
 * Shares one FastDfsPool per ip and port across the program and borrows connections from it.
 * getPool creates a missing pool under the class lock, applies the static init, max, optimize and
 * ping settings, and initialises it. The pool is stored only after init succeeds, so a failed init
 * leaves nothing behind and the next call tries again. getFastDfs goes through getPool and then
 * borrows a connection with pool.get().
 */
package net.galnenia.commons.file.fastdfs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * 传输数据连接池集合
 */
public class FastDfsPools {
    private static Map<String,FastDfsPool> pools;
    private static int init = 0;
    private static int max = 1000;
    private static int optimize = 50;
    // -121 means not set, the pool keeps its own ping interval
    private static int pingInterval = -121;

    public static int getInit() {
        return init;
    }

    public static void setInit(int init) {
        FastDfsPools.init = init;
    }

    public static int getMax() {
        return max;
    }

    public static void setMax(int max) {
        FastDfsPools.max = max;
    }

    public static int getOptimize() {
        return optimize;
    }

    public static void setOptimize(int optimize) {
        FastDfsPools.optimize = optimize;
    }

    public static int getPingInterval() {
        return pingInterval;
    }

    public static void setPingInterval(int pingInterval) {
        FastDfsPools.pingInterval = pingInterval;
    }

    /**
     * An IOException passes through unchanged. Other failures go to ExceptionUtils.wrapException,
     * and null is returned only if that call returns.
     */
    public static FastDfs getFastDfs(String ip, int port) throws java.io.IOException {
        FastDfsPool pool = getPool(ip,port);
        try {
            return pool.get();
        }catch (Exception ex){
            if(ex instanceof java.io.IOException){
                throw (IOException) ex;
            }
            ExceptionUtils.wrapException(ex);
            return null;
        }
    }

    /**
     * Settings are copied into a pool only when it is created, so later setter calls leave
     * existing pools unchanged. init runs while the lock is held, so other callers wait for it.
     */
    public static FastDfsPool getPool(String ip, int port) throws java.io.IOException {
        String s = FastDfsPool.toString(ip,port);
        synchronized (FastDfsPools.class){
            if(pools==null){
                pools = new HashMap<>();
            }
            FastDfsPool pool = pools.get(s);
            if(pool==null){
                pool = new FastDfsPool(ip,port);
                pool.setInit(init);
                pool.setMax(max);
                pool.setOptimize(optimize);
                if(pingInterval!=-121){
                    pool.setPingInterval(pingInterval);
                }
                try {
                    pool.init();
                }catch (Exception ex){
                    if(ex instanceof java.io.IOException){
                        throw (IOException) ex;
                    }
                    ExceptionUtils.wrapException(ex);
                    return null;
                }
                pools.put(s,pool);
            }
            return pool;
        }
    }
}
