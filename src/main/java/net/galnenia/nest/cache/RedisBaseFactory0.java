/*
 * Holds Redis pool settings as bean properties and turns them into a RedisClientPool in
 * createPool; subclasses decide when to call it and what to return. Numeric settings of zero or
 * below leave the pool's own values in place, so only positive values override them. The bean
 * scope is "singleton", and getInstanceType reports Object.class for any argument.
 */
package net.galnenia.nest.cache;

import net.galnenia.commons.log.Log;
import net.galnenia.commons.log.LogManager;
import net.galnenia.commons.log.SimpleLog;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.cache.redis.RedisClientPool;

public abstract class RedisBaseFactory0 implements BeanFactory {
    protected String ip;
    /**
     * Defaults to 6379, the standard Redis port.
     */
    protected int port = 6379;
    protected String password;
    protected String serializer;
    private ObjectSerializer objectSerializer;
    private int init;
    private int max;
    private int optimize;
    private int overtime;
    private int maxidles;
    // -121 means the ping interval was not configured
    private int pingInterval = -121;
    private String log;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getInit() {
        return init;
    }

    public void setInit(int init) {
        this.init = init;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getOptimize() {
        return optimize;
    }

    public void setOptimize(int optimize) {
        this.optimize = optimize;
    }

    public int getOvertime() {
        return overtime;
    }

    public void setOvertime(int overtime) {
        this.overtime = overtime;
    }

    public int getMaxidles() {
        return maxidles;
    }

    public void setMaxidles(int maxidles) {
        this.maxidles = maxidles;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }
    
    /**
     * Resolves the serializer by name on the first call and keeps it; while the name is empty or
     * the lookup yields null, the lookup is tried again on each call.
     */
    public ObjectSerializer getObjectSerializer() {
        if (objectSerializer == null) {
            if (!StringUtils.isEmpty(serializer)) {
                objectSerializer = ObjectSerializers.getSerializer(serializer);
            }
        }
        return objectSerializer;
    }
    
    /**
     * Builds and initializes a new pool on every call; a caller that wants a single pool must keep
     * the result, as RedisBaseFactory does.
     */
    protected RedisClientPool createPool() throws Exception {
        RedisClientPool pool = new RedisClientPool(ip, port, password);
        if (init > 0) {
            pool.setInit(init);
        }
        if (max > 0) {
            pool.setMax(max);
        }
        if (optimize > 0) {
            pool.setOptimize(optimize);
        }
        if (overtime > 0) {
            pool.setOvertime(overtime);
        }
        if (maxidles > 0) {
            pool.setMaxidles(maxidles);
        }
        if (pingInterval != -121) {
            pool.setPingInterval(pingInterval);
        }
        ObjectSerializer objectSerializer = getObjectSerializer();
        if (objectSerializer != null) {
            pool.setSerializer(objectSerializer);
        }
        if (!StringUtils.isEmpty(log)) {
            Log log = LogManager.getLog(this.log);
            // The pool gets the named log only when LogManager returns something other than
            // SimpleLog.INSTANCE.
            if (log != SimpleLog.INSTANCE) {
                pool.setLog(log);
            }
        }
        pool.init();
        return pool;
    }

    @Override
    public Class<?> getInstanceType(Class<?> c) throws Exception {
        return Object.class;
    }

    @Override
    public String getScope() {
        return "singleton";
    }
}
