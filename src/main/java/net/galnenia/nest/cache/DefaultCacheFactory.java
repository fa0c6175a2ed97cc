/*
 * Builds named caches whose changes can be pushed to other cache nodes held in a BeanContainer.
 * newInstance first resolves the node set: the comma-separated names from setNodes, or every
 * CacheNode bean when none are set. With no nodes it returns a plain SimpleCache; otherwise it
 * wraps a BaseCache over those nodes in DefaultCacheImp. In DefaultCacheImp, reads and set stay
 * local, while update, remove and the map and collection mutators change the local copy and then
 * queue one job per remote node on the static jobQueue. The node set is looked up again on every
 * propagation, so it follows the container's current beans.
 */
package net.galnenia.nest.cache;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.cache.BaseCache;
import net.galnenia.commons.cache.CacheEventListener;
import net.galnenia.commons.cache.CacheNode;
import net.galnenia.commons.cache.LocalCache;
import net.galnenia.commons.cache.ScoreOf;
import net.galnenia.commons.cache.SimpleCache;
import net.galnenia.commons.collections.BaseJobQueue;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.SystemConfig;
import net.galnenia.nest.BeanContainer;

/**
 * 缓存工厂中的缓存是同步缓存，如果NODES非空，则在指更新时，同步更新指定的NODES的缓存。
 */
public class DefaultCacheFactory extends AbstractCacheFactory {

    /**
     * Shared by every factory instance and every cache they create. Propagation jobs from all
     * caches run through this one queue, so a mutator returns before any remote node has been
     * updated.
     */
    public static BaseJobQueue jobQueue = new BaseJobQueue(20);

    /**
     * Raw comma-separated node names as given to setNodes; getNodes reads only the parsed
     * nodeNames.
     */
    private String nodes;

    /**
     * Null means every CacheNode bean in the container is used; otherwise these are the bean names
     * to look up.
     */
    private String[] nodeNames;

    public DefaultCacheFactory() {

    }

    public String getNodes() {
        return nodes;
    }

    /**
     * A null or empty string switches back to the all-nodes mode. The parts are not trimmed, so
     * "a, b" yields the names "a" and " b".
     */
    public void setNodes(String nodes) {
        this.nodes = nodes;
        if (StringUtils.isEmpty(nodes)) {
            nodeNames = null;
        } else {
            nodeNames = nodes.split(",");
        }
    }

    /**
     * Returns the nodes keyed by bean name. Names that resolve to no bean are skipped, so a list
     * made only of unknown names gives an empty map, which newInstance treats the same as having
     * no nodes.
     */
    private Map<String, CacheNode> getNodes(BeanContainer container) throws Exception {
        if (nodeNames == null) {
            return container.getBeans(CacheNode.class);
        } else {
            Map<String, CacheNode> nodes = new HashMap<String, CacheNode>();
            for (String nodeName : nodeNames) {
                CacheNode node = container.get(CacheNode.class, nodeName);
                if (node != null) {
                    nodes.put(nodeName, node);
                }
            }
            return nodes;
        }
    }

    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        Map<String, CacheNode> nodes = getNodes(container);
        // With no node to keep in step, a simple local cache is returned instead of the
        // propagating wrapper.
        if (nodes.isEmpty()) {
            return new SimpleCache<Object, Object>();
        } else {
            BaseCache cache = BaseCache.getCache(name, nodes.values());
            return new DefaultCacheImp(cache, container, name);
        }
    }

    /**
     * One propagation step: receives the target node and the name of the local node, which is null
     * when none of the nodes is a SelfCacheNode.
     */
    private interface Callable {

        void call(CacheNode cacheNode, String selfNodeName) throws Exception;

    }

    /**
     * Cache bound to one name and container. It keeps the BaseCache built over the nodes and
     * forwards each change to the remote nodes through call.
     */
    private class DefaultCacheImp extends LocalCache<Object, Object> implements DefaultCache<Object, Object> {

        private BaseCache<Object, Object> cache;

        private BeanContainer container;

        private String name;

        public DefaultCacheImp(BaseCache<Object, Object> cache, BeanContainer container, String name) {
            super(false);
            this.cache = cache;
            this.container = container;
            this.name = name;
        }

        /**
         * Runs callable against each node except SelfCacheNode instances and the node named
         * excludeNodeName; a null excludeNodeName excludes no named node. The first pass only
         * finds the local node's name so that it can be handed to every remote call. Each call
         * runs later on jobQueue, and any exception it throws is dropped, so a failing node
         * affects neither the caller nor the other nodes. Errors while resolving the nodes are
         * logged through SystemConfig.error instead of being thrown.
         */
        private void call(final Callable callable, String excludeNodeName) {
            try {
                String selfNodeName = null;
                final Map<String, CacheNode> nodes = getNodes(container);
                for (Map.Entry<String, CacheNode> entry : nodes.entrySet()) {
                    CacheNode cacheNode = entry.getValue();
                    if (cacheNode instanceof SelfCacheNode) {
                        selfNodeName = entry.getKey();
                        break;
                    }
                }
                // The queued lambdas need an effectively final copy of the name found above.
                final String finalSelfNodeName = selfNodeName;
                for (final Map.Entry<String, CacheNode> entry : nodes.entrySet()) {
                    final CacheNode cacheNode = entry.getValue();
                    if(cacheNode == null) {
                        break;
                    }
                    if (!(cacheNode instanceof SelfCacheNode) && (excludeNodeName == null || !excludeNodeName.equals(entry.getKey()))) {
                        // Queued rather than run inline, so the caller does not wait for the node.
                        jobQueue.push((Runnable) () -> {
                            try {
                                callable.call(cacheNode, finalSelfNodeName);
                            } catch (Throwable ex) {
                            }
                        });
                    }
                }
            } catch (Throwable ex) {
                SystemConfig.error(ex);
            }
        }

        @Override
        public Object getCache(Object key) {
            return cache.getCache(key);
        }

        /**
         * Writes only to the BaseCache; unlike update, nothing is sent to the other nodes.
         */
        @Override
        public void set(Object key, Object value) {
            cache.set(key, value);
        }

        /**
         * Writes locally first, then queues the same update for every remote node.
         */
        @Override
        public void update(Object key, Object value) {
            cache.set(key, value);
            updateToNodes(key, value, null);
        }

        @Override
        public void set(Object key, Object value, int expires) {
            cache.set(key, value, expires);
        }

        @Override
        public void update(Object key, Object value, int expires) {
            cache.set(key, value, expires);
            updateToNodes(key, value, null);
        }

        /**
         * Removes locally, then queues the removal for every remote node.
         */
        @Override
        public void remove(Object key) {
            cache.remove(key);
            removeFromNodes(key, null);
        }

        @Override
        public boolean contains(Object key) {
            return cache.contains(key);
        }

        @Override
        public Collection<Object> getKeys() {
            return cache.getKeys();
        }

        /**
         * Map and collection changes go through the LocalCache implementation and are then
         * replayed on the nodes. The returned value comes from the local call only.
         */
        @Override
        public Object mapPut(Object key, Object mapKey, Object mapValue) {
            Object obj = super.mapPut(key, mapKey, mapValue);
            mapPutToNodes(key, mapKey, mapValue, null);
            return obj;
        }

        @Override
        public Object mapRemove(Object key, Object mapKey) {
            Object obj = super.mapRemove(key, mapKey);
            mapRemoveFromNodes(key, mapKey, null);
            return obj;
        }

        @Override
        public void mapPutAll(Object key, Map<?, ?> m) {
            super.mapPutAll(key, m);
            mapPutAllToNodes(key, m, null);
        }

        /**
         * Only a change that took effect is broadcast. When the local add returns false, the nodes
         * are left alone, so a no-op add causes no remote traffic.
         */
        @Override
        public boolean listAdd(Object key, Object e) {
            boolean b = super.listAdd(key, e);
            if(b) {
                listAddToNodes(key, e, null);
            }
            return b;
        }

        @Override
        public boolean setAdd(Object key, Object e) {
            boolean b = super.setAdd(key, e);
            if(b) {
                setAddToNodes(key, e, null);
            }
            return b;
        }

        @Override
        public boolean sortedSetAdd(Object key, Object e, ScoreOf<?> scoreOf) {
            boolean b = super.sortedSetAdd(key, e, scoreOf);
            if(b) {
                sortedSetAddToNodes(key, e, scoreOf, null);
            }
            return b;
        }

        @Override
        public boolean collectionRemove(Object key, Object e) {
            // Any removal that changed the local collection is sent to the nodes as setRemove,
            // whatever kind of collection the key holds.
            boolean b = super.collectionRemove(key, e);
            if(b) {
                setRemoveFromNodes(key, e, null);
            }
            return b;
        }

        @Override
        public boolean listAddAll(Object key, Collection<?> c) {
            boolean b = super.listAddAll(key, c);
            if(b) {
                listAddAllToNodes(key, c, null);
            }
            return b;
        }

        @Override
        public boolean setAddAll(Object key, Collection<?> c) {
            boolean b = super.setAddAll(key, c);
            if(b) {
                setAddAllToNodes(key, c, null);
            }
            return b;
        }

        @Override
        public boolean sortedSetAddAll(Object key, Collection<?> c, ScoreOf<?> scoreOf) {
            boolean b = super.sortedSetAddAll(key, c, scoreOf);
            if(b) {
                sortedSetAddAllToNodes(key, c, scoreOf, null);
            }
            return b;
        }

        @Override
        public boolean collectionRemoveAll(Object key, Collection<?> c) {
            boolean b = super.collectionRemoveAll(key, c);
            if(b) {
                setRemoveAllFromNodes(key, c, null);
            }
            return b;
        }

        /**
         * Not supported here, so there is no remote counterpart to send.
         */
        @Override
        public boolean collectionRetainAll(Object key, Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clearMapOrCollection(Object key) {
            super.clearMapOrCollection(key);
            clearMapOrSetFromNodes(key, null);
        }

        @Override
        public void addListener(CacheEventListener lisenter) {
            cache.addListener(lisenter);
        }

        /**
         * Each *ToNodes method wraps one CacheNode operation in a Callable and passes this cache's
         * name so the node addresses the same cache. The local mutators above pass null, so no
         * named node is skipped.
         */
        @Override
        public void updateToNodes(final Object key, final Object value, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.update(name, key, value, selfNodeName), excludeNodeName);
        }

        @Override
        public void removeFromNodes(final Object key, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.remove(name, key, selfNodeName), excludeNodeName);
        }

        @Override
        public void mapPutToNodes(final Object key, final Object mapKey, final Object mapValue, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.mapPut(name, key, mapKey, mapValue, selfNodeName), excludeNodeName);
        }

        @Override
        public void mapRemoveFromNodes(final Object key, final Object mapKey, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.mapRemove(name, key, mapKey, selfNodeName), excludeNodeName);
        }

        @Override
        public void mapPutAllToNodes(final Object key, final Map<?, ?> m, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.mapPutAll(name, key, m, selfNodeName), excludeNodeName);
        }

        @Override
        public void listAddToNodes(final Object key, final Object e, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.listAdd(name, key, e, selfNodeName), excludeNodeName);
        }

        @Override
        public void setAddToNodes(final Object key, final Object e, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.setAdd(name, key, e, selfNodeName), excludeNodeName);
        }

        @Override
        public void sortedSetAddToNodes(final Object key, final Object e, final ScoreOf<?> scoreOf, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.sortedSetAdd(name, key, e, scoreOf, selfNodeName), excludeNodeName);
        }

        @Override
        public void setRemoveFromNodes(final Object key, final Object e, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.setRemove(name, key, e, selfNodeName), excludeNodeName);
        }

        @Override
        public void listAddAllToNodes(final Object key, final Collection<?> c, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.listAddAll(name, key, c, selfNodeName), excludeNodeName);
        }

        @Override
        public void setAddAllToNodes(final Object key, final Collection<?> c, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.setAddAll(name, key, c, selfNodeName), excludeNodeName);
        }

        @Override
        public void sortedSetAddAllToNodes(final Object key, final Collection<?> c, final ScoreOf<?> scoreOf, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.sortedSetAddAll(name, key, c, scoreOf, selfNodeName), excludeNodeName);
        }

        @Override
        public void setRemoveAllFromNodes(final Object key, final Collection<?> c, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.setRemoveAll(name, key, c, selfNodeName), excludeNodeName);
        }

        @Override
        public void clearMapOrSetFromNodes(final Object key, String excludeNodeName) {
            call((cacheNode, selfNodeName) -> cacheNode.clearMapOrSet(name, key, selfNodeName), excludeNodeName);
        }

    }

}
