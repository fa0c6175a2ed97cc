/*
 * Stores beans by class and then by name, with insertion-ordered inner maps, optionally guarded
 * for concurrent use. When syn is false nothing is locked. When syn is true every access locks the
 * outer map, and if a SynchronizedObjects is present each operation first holds a lock object it
 * returns for the class. close() closes each stored Closeable.
 */
package net.galnenia.nest;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.SynchronizedObjects;

/**
 * bean容器
 */
public class BeanMap implements Closeable {
    /**
     * Fixed at construction; the public constructor also creates the per-class lock source
     * whenever syn is true.
     */
    private boolean syn;
    private final SynchronizedObjects<Class> synchronizedObjs;

    public BeanMap(boolean syn) {
        this(syn, syn ? new SynchronizedObjects<>() : null);
    }

    /**
     * Package-private; accepts a SynchronizedObjects supplied by the caller, or null so that only
     * the outer map is locked.
     */
    BeanMap(boolean syn, SynchronizedObjects<Class> synchronizedObjs) {
        this.syn = syn;
        this.synchronizedObjs = synchronizedObjs;
    }


    private final Map<Class, Map<String, Object>> beans = new HashMap<>();

    public Object get(Class c, String name) throws Exception {
        if (syn) {
            if (synchronizedObjs != null) {
                // The per-class lock is always taken before the beans lock; put, getBeanNames and
                // remove keep the same order.
                synchronized (synchronizedObjs.get(c)) {
                    synchronized (beans) {
                        Map<String, Object> map = beans.get(c);
                        if (map == null) return null;

                        return map.get(name);
                    }
                }
            } else {
                synchronized (beans) {
                    Map<String, Object> map = beans.get(c);
                    if (map == null) return null;

                    return map.get(name);
                }
            }
        } else {
            Map<String, Object> map = beans.get(c);
            if (map == null) return null;

            return map.get(name);
        }

    }

    public void put(Class c, String name, Object bean) throws Exception {
        if (syn) {
            if (synchronizedObjs != null) {
                synchronized (synchronizedObjs.get(c)) {
                    Map<String, Object> map;
                    synchronized (beans) {//必须
                        map = beans.get(c);
                        if (map == null) {
                            // Creating the inner map under the beans lock keeps two threads from
                            // installing separate maps for the same class.
                            beans.put(c, map = new LinkedHashMap<>());
                        }
                    }
                    map.put(name, bean);
                }
            } else {
                Map<String, Object> map;
                synchronized (beans) {//必须
                    map = beans.get(c);
                    if (map == null) {
                        beans.put(c, map = new LinkedHashMap<>());
                    }
                }
                map.put(name, bean);
            }

        } else {
            Map<String, Object> map = beans.get(c);
            if (map == null) {
                beans.put(c, map = new LinkedHashMap<>());
            }
            map.put(name, bean);
        }
    }

    public Set<String> getBeanNames(Class c) {
        if (syn) {
            if (synchronizedObjs != null) {
                synchronized (synchronizedObjs.get(c)) {

                    Map<String, Object> beans;
                    synchronized (this.beans) {
                        beans = this.beans.get(c);
                    }

                    // Returns the inner map's key set itself rather than a copy, so later puts and
                    // removes show through it; null when nothing was ever stored for the class.
                    return beans == null ? null : beans.keySet();
                }
            } else {
                Map<String, Object> beans;
                synchronized (this.beans) {
                    beans = this.beans.get(c);
                }
                return beans == null ? null : beans.keySet();
            }
        } else {
            Map<String, Object> beans = this.beans.get(c);
            return beans == null ? null : beans.keySet();
        }
    }

    public void remove(Class c, String name) {
        if (syn) {
            if (synchronizedObjs != null) {
                synchronized (synchronizedObjs.get(c)) {
                    Map<String, Object> beans;
                    synchronized (this.beans) {
                        beans = this.beans.get(c);
                    }
                    // Removing the last name leaves an empty inner map behind, so getBeanNames
                    // then returns an empty set rather than null.
                    if (beans != null) beans.remove(name);
                }
            } else {
                Map<String, Object> beans;
                synchronized (this.beans) {
                    beans = this.beans.get(c);
                }
                if (beans != null) beans.remove(name);
            }
        } else {
            Map<String, Object> beans = this.beans.get(c);
            if (beans != null) beans.remove(name);
        }
    }

    @Override
    public void close() throws IOException {
        // Takes no lock; any Throwable from closing one bean is swallowed so that the remaining
        // beans are still closed.
        for (Map<String, Object> map : beans.values()) {
            for (Object obj : map.values()) {
                if (obj instanceof Closeable) {
                    try {
                        ((Closeable) obj).close();
                    } catch (Throwable e) {

                    }
                }
            }
        }
    }

}
