package net.galnenia.nest.cache;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.cache.SimpleCache;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.serializer.ObjectSerializer;
import net.galnenia.commons.util.serializer.ObjectSerializers;
import net.galnenia.commons.util.xml.XmlLoader;
import net.galnenia.commons.util.xml.XmlUtils;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.cache.redis.RedisClientPool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Redis缓冲器工厂类: each "config" element names a pool (the settings of RedisClientPoolFactory, or
 * a RedisClientPool bean given by "pool"), each "cache" element a cache on one of them.
 */
public class RedisCacheFactory extends AbstractCacheFactory implements XmlLoader.XmlConfiguable {

    /**
     * One cache definition read from a "cache" element.
     */
    private static class Item {
        private String configName;
        private String prefix;
        private int db;
        private int expires;
        private String serializer;
        private boolean notify;
    }

    private Map<String, RedisClientPool> pools = new HashMap<String, RedisClientPool>();
    private Map<String, Item> caches = new HashMap<String, Item>();

    /**
     * A cache name with no definition uses the pool config named "", the default prefix and db,
     * and no expiry; with no pool for its config name the cache stays in this JVM.
     */
    @Override
    public synchronized Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        // Synchronized together with config, so a cache is never built from a half-read
        // configuration.
        Item item = caches.get(name);
        if (item == null) {
            item = new Item();
            item.prefix = MemcachedCacheFactory.getDefaultPrefix(name);
            // A db of -1 stands for the pool's default db, as when the "db" attribute is empty.
            item.db = -1;
        }
        // A missing "config" attribute reads as "", so such caches share the pool config named "".
        RedisClientPool pool = pools.get(item.configName == null ? "" : item.configName);
        if (pool == null) {
            // With no pool, the cache lives only in this JVM and sends no change notices.
            return new SimpleCache();
        }
        // The serializer named on the cache, then the pool's own, then the global default.
        ObjectSerializer serializer = StringUtils.isEmpty(item.serializer) ? null : ObjectSerializers.getSerializer(item.serializer);
        RedisCache cache = new RedisCache(pool, name, item.prefix, item.db, item.expires, serializer == null ? pool.getSerializer() : serializer);
        cache.setNotify(item.notify);
        return cache;
    }

    @Override
    public synchronized void config(Element element, XmlLoader loader) throws Exception {
        // A "config" element without "pool" builds its pool from the element's own attributes.
        // Duplicate names keep the last one read.
        NodeList nodeList = XmlUtils.getChildElements(element, "config");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element configElement = (Element) nodeList.item(i);
            String name = configElement.getAttribute("name");
            String pool = configElement.getAttribute("pool");
            pools.put(name, StringUtils.isEmpty(pool) ? loader.<RedisClientPoolFactory>loadObject(configElement, RedisClientPoolFactory.class).createPool()
                    : (RedisClientPool) loader.get(RedisClientPool.class, pool));
        }

        nodeList = XmlUtils.getChildElements(element, "cache");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element cacheElement = (Element) nodeList.item(i);
            Item item = new Item();
            item.configName = cacheElement.getAttribute("config");
            // A missing prefix falls back to the default; an empty one turns the prefix off.
            item.prefix = cacheElement.hasAttribute("prefix") ? cacheElement.getAttribute("prefix")
                    : MemcachedCacheFactory.getDefaultPrefix(cacheElement.getAttribute("name"));
            // A non-numeric db or expires throws NumberFormatException, and the elements read
            // before it stay registered.
            item.db = StringUtils.isEmpty(cacheElement.getAttribute("db")) ? -1 : Integer.parseInt(cacheElement.getAttribute("db"));
            // An expires of 0, the default, means the entries never expire.
            item.expires = StringUtils.isEmpty(cacheElement.getAttribute("expires")) ? 0 : Integer.parseInt(cacheElement.getAttribute("expires"));
            item.serializer = cacheElement.getAttribute("serializer");
            // Notification is on only for the exact value "true".
            item.notify = "true".equals(cacheElement.getAttribute("notify"));
            // A later "cache" element with the same name replaces the earlier one.
            caches.put(cacheElement.getAttribute("name"), item);
        }
    }
}
