package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galnenia.commons.aop.aspect.ComplexAfterAdvice;
import net.galnenia.commons.aop.aspect.ComplexBeforeAdvice;
import net.galnenia.commons.aop.base.BaseAdvice;
import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.commons.util.UtilException;

/**
 * Applies the cache entries registered for the methods of classes. Before a call, a CACHE entry
 * whose key is cached returns the cached value instead of calling the method; after the call, a
 * CACHE entry stores the result in this process's cache (set), a PUT entry stores it for all
 * nodes of the cache (update), and an EVICT entry removes the key. Entries whose condition is false
 * for a call are skipped. Caches are the Cache beans of the system configuration, by entry name.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CacheAdvice implements ComplexBeforeAdvice<Object>, ComplexAfterAdvice<Object> {

    /**
     * Entries by class, then by "name(types)" for one method or by the name alone for every method
     * of that name.
     */
    private final Map<Class, Map<String, List<CacheInfo>>> caches = new HashMap<>();

    /** The entries of a class and method, bound to the method; filled on first use. */
    private final Map<List<Object>, List<CacheInfo>> boundCaches = new HashMap<>();

    /**
     * Adds an entry for every method of class c named methodName.
     */
    public void addCache(Class c, String methodName, CacheInfo info) {
        // Stored under the bare name, so it applies to every overload of that name.
        add(c, methodName, info);
    }

    public void addCache(Class c, String methodName, Class[] parameterTypes, CacheInfo info) {
        // Stored under name(types), so it applies to that one overload only.
        add(c, BaseAdvice.methodToString(methodName, parameterTypes), info);
    }

    private void add(Class c, String key, CacheInfo info) {
        synchronized (caches) {
            caches.computeIfAbsent(c, k -> new HashMap<>()).computeIfAbsent(key, k -> new ArrayList<>()).add(info);
            // Bound lists are built from the entries at lookup time, so they are all dropped to
            // let the new entry reach methods looked up before.
            boundCaches.clear();
        }
    }

    public boolean hasCache(Class c) {
        synchronized (caches) {
            return caches.containsKey(c);
        }
    }

    /**
     * The first entry registered under class c for the method, bound to it; null when there is
     * none.
     */
    public CacheInfo getCacheInfo(Class c, String methodName, Class[] parameterTypes, Method method) throws Exception {
        List<CacheInfo> infos = getCacheInfos(c, methodName, parameterTypes, method);
        return infos.isEmpty() ? null : infos.get(0);
    }

    private List<CacheInfo> getCacheInfos(Class c, String methodName, Class[] parameterTypes, Method method) throws Exception {
        synchronized (caches) {
            Map<String, List<CacheInfo>> classCaches = caches.get(c);
            if (classCaches == null) {
                // Classes without entries give an immutable empty list, which callers must not add
                // to.
                return Collections.emptyList();
            }
            // Keyed by class and method together, since one method can be bound under different
            // classes.
            List<Object> boundKey = Arrays.asList(c, method);
            List<CacheInfo> bound = boundCaches.get(boundKey);
            if (bound == null) {
                bound = new ArrayList<>();
                // Exact-signature entries come before name-only ones, so getCacheInfo returns an
                // exact one when there is any.
                for (String key : new String[]{BaseAdvice.methodToString(methodName, parameterTypes), methodName}) {
                    List<CacheInfo> infos = classCaches.get(key);
                    if (infos != null) {
                        for (CacheInfo info : infos) {
                            // Each entry is bound to the concrete class and method it is used for.
                            bound.add(info.bind(c, method));
                        }
                    }
                }
                // The list is cached even when empty, so the lookup is done once per class and
                // method.
                boundCaches.put(boundKey, bound);
            }
            return bound;
        }
    }

    /**
     * The entries of the called method under the nearest class of the target that has any, so a
     * generated subclass finds those of the class it extends.
     */
    private List<CacheInfo> getCacheInfos(Object obj, String methodName, Class[] parameterTypes) throws Exception {
        // Starts at the runtime class and stops before Object, so a generated subclass finds the
        // entries of the class it extends.
        for (Class c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (hasCache(c)) {
                // getMethod looks up public methods, inherited ones included.
                List<CacheInfo> infos = getCacheInfos(c, methodName, parameterTypes, c.getMethod(methodName, parameterTypes));
                // A class with entries for other methods does not stop the walk.
                if (!infos.isEmpty()) {
                    return infos;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * The Cache bean of the given name, or the default Cache bean for an empty name.
     */
    protected Cache<String, Object> getCache(String name) throws Exception {
        Cache<String, Object> cache = StringUtils.isEmpty(name) ? (Cache<String, Object>) SystemConfig.getInstance().get(Cache.class)
                : (Cache<String, Object>) SystemConfig.getInstance().get(Cache.class, name);
        if (cache == null) {
            // A missing cache fails the call instead of being skipped.
            throw new UtilException("no cache named '" + name + "'");
        }
        return cache;
    }

    @Override
    public Object beforeCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames) throws Exception {
        for (CacheInfo info : getCacheInfos(obj, method, parameterTypes)) {
            // Only CACHE entries are read before the call; PUT and EVICT act after it. The first
            // entry that finds the key wins.
            if (info.getType() == CacheMethodType.CACHE && info.accept(obj, args)) {
                Cache<String, Object> cache = getCache(info.getName());
                String key = info.getKey(obj, args);
                Object value = cache.getCache(key);
                // A cached non-null value is returned in place of calling the method.
                if (value != null) {
                    return value;
                }
                // A cached null makes the method return its empty value.
                if (cache.contains(key)) {
                    return EMPTY;
                }
            }
        }
        // Null lets the advised method run.
        return null;
    }

    @Override
    public Object afterCall(Object obj, String method, Object[] args, Class[] parameterTypes, Class returnType, String[] parameterNames, Object result) throws Exception {
        for (CacheInfo info : getCacheInfos(obj, method, parameterTypes)) {
            // Every entry whose condition holds acts, in order, whatever its type.
            if (info.accept(obj, args)) {
                Cache<String, Object> cache = getCache(info.getName());
                String key = info.getKey(obj, args);
                switch (info.getType()) {
                    case CACHE:
                        // The result is stored even when it is null.
                        cache.set(key, result);
                        break;
                    case PUT:
                        cache.update(key, result);
                        break;
                    case EVICT:
                        cache.remove(key);
                        break;
                }
            }
        }
        // Null keeps the method's own result.
        return null;
    }
}
