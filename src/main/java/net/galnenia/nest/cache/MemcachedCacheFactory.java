/*
 * Builds caches by name for the bean container. config reads each <config> child into a named
 * MemcachedClient and each <cache> child into an Item; newInstance then looks up the Item by cache
 * name and the client by the Item's config name. If no client is found, newInstance returns an
 * in-memory SimpleCache instead, so this also happens when config has not run. The methods that
 * add to or read the clients map, and those that add to the caches map, are synchronized.
 */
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
import net.galnenia.nest.cache.memcached.MemcachedClient;
import net.galnenia.nest.cache.memcached.MemcachedClientFacotry;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Memcached缓冲器工厂类
 */
public class MemcachedCacheFactory extends AbstractCacheFactory implements XmlLoader.XmlConfiguable {

    /**
     * Holds the settings of one <cache> element until newInstance reads them.
     */
    private static class Item {

        public Item(String configName, String prefix, int expires, String serializer) {
            this.configName = configName;
            this.prefix = prefix;
            this.expires = expires;
            this.serializer = serializer;
        }
        private String configName;
        private String prefix;
        private int expires;
        private String serializer;
    }
    
    /**
     * Memcached配置集
     */
    private Map<String, MemcachedClient> clients;
    private Map<String, Item> caches;
    /**
     * 配置缓冲器工厂类
     */
    public MemcachedCacheFactory() {
        clients = new HashMap<String, MemcachedClient>();
        caches = new HashMap<String, Item>();
    }

    /**
     * For example, "users" gives the prefix "users:".
     */
    public static String getDefaultPrefix(String name) {
        return name + ":";
    }
    /**
     * 添加新的Memcached配置
     * @param name String
     * @param config MemcachedClient
     */
    public synchronized void addClient(String name, MemcachedClient config) {
        clients.put(name, config);
    }

    public synchronized void addCache(String cacheName, String configName, String prefix, int expires,
                                                        String serializer) {
        caches.put(cacheName, new Item(configName, prefix, expires, serializer));
    }

    /**
     * 通过名称获取配置项
     * @param name String
     * @return MemcachedClient
     */
    public synchronized MemcachedClient getClientByConfigName(String name) {
        return clients.get(name);
    }

    /**
     * 通过配置名创建缓冲器
     * @param name String
     * @return 缓冲器
     */
    @Override
    public Object newInstance(Type type, BeanContainer container, String name)
        throws Exception {
        // A name without a <cache> entry uses the client registered under "", the default prefix,
        // expiry 0 and no named serializer.
        Item item = caches.get(name);
        int expires = 0;
        String configName;
        String prefix;
        String seriliazer;
        if (item == null) {
            configName = "";
            prefix = getDefaultPrefix(name);
            seriliazer = null;
        } else {
            configName = item.configName;
            // A null config name is mapped to "" so that it finds the client registered without a
            // name.
            if (configName == null) {
                configName = "";
            }
            prefix = item.prefix;
            expires = item.expires;
            seriliazer = item.serializer;
        }
        // The serializer is chosen in this order: the one named on the cache, then the client's
        // own, then the library default.
        MemcachedClient client = getClientByConfigName(configName);
        if (client != null) {
            ObjectSerializer objectSerializer = null;
            if (!StringUtils.isEmpty(seriliazer)) {
                objectSerializer = ObjectSerializers.getSerializer(seriliazer);
            }
            if (objectSerializer == null) {
                objectSerializer = client.getSerializer();
            }
            if (objectSerializer == null) {
                objectSerializer = ObjectSerializers.getDefaultObjectSerializer();
            }
            return new MemcachedCache(client, prefix, expires, objectSerializer);
        }
        return new SimpleCache();
    }

    @Override
    public void config(Element element, XmlLoader loader) throws Exception {
        NodeList nodeList = XmlUtils.getChildElements(element, "config");
        int n = nodeList.getLength();
        for (int i = 0; i < n; i ++) {
            Element configElement = (Element) nodeList.item(i);
            // DOM getAttribute returns "" for a missing attribute, so a <config> without a name is
            // registered under "", which is the client that caches with no config attribute use. A
            // later element with the same name replaces the earlier one in the map.
            String name = configElement.getAttribute("name");
            if (name == null) {
                name = "";
            }
            addClient(name, loadConfig(configElement, loader));
        }

        nodeList = XmlUtils.getChildElements(element, "cache");
        n = nodeList.getLength();
        for (int i = 0; i < n; i ++) {
            Element cacheElement = (Element) nodeList.item(i);
            String name = cacheElement.getAttribute("name");
            if (!StringUtils.isEmpty(name)) {
                String expires = cacheElement.getAttribute("expires");
                String config = cacheElement.getAttribute("config");
                String serializer = cacheElement.getAttribute("serializer");
                String prefix;
                // hasAttribute tells an explicit prefix="" (no prefix) apart from a missing
                // attribute (name followed by ":").
                if (cacheElement.hasAttribute("prefix")) {
                    prefix = cacheElement.getAttribute("prefix");
                } else {
                    prefix = getDefaultPrefix(name);
                }
                // An empty expires becomes 0; a non-numeric value makes parseInt throw and stops
                // config.
                addCache(name, config, prefix, StringUtils.isEmpty(expires) ? 0 : Integer.parseInt(expires), serializer);
            }
        }
    }
    
    /**
     * If the client attribute names a MemcachedClient that the loader returns, that client is
     * reused; otherwise a new one is built from the same element through MemcachedClientFacotry.
     */
    private MemcachedClient loadConfig(Element element, XmlLoader loader) throws Exception {
        String client = element.getAttribute("client");
        if (!StringUtils.isEmpty(client)) {
            MemcachedClient memcachedClient = (MemcachedClient) loader.get(MemcachedClient.class, client);
            if (memcachedClient != null) {
                return memcachedClient;
            }
        }
        MemcachedClientFacotry facotry = new MemcachedClientFacotry();
        facotry.config(element, loader);
        return facotry.create();
    }
}
