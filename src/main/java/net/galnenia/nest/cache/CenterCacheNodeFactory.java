/*
 * Builds the node used by the central cache node, which applies each change locally and then
 * relays it to the other nodes. Every mutating method calls the SelfCacheNode implementation
 * first. It then looks up the Cache bean named cacheName in the container and, if that is a
 * DefaultCache, calls the matching ...ToNodes method with the same arguments and clientId. Errors
 * during lookup or relay are swallowed, so the local change stands whether or not the relay
 * succeeds. registerNode records other nodes as remote CacheNode factories in the same container.
 */
package net.galnenia.nest.cache;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.CacheNode;
import net.galnenia.commons.cache.ScoreOf;
import net.galnenia.nest.BeanContainer;
import net.galnenia.nest.BeanFactory;
import net.galnenia.nest.remote.RemoteBeanFactory;

public class CenterCacheNodeFactory extends SelfCacheNodeFactory {
	
	/**
	 * This is a shared instance, but each newInstance call still returns a fresh node.
	 */
	public static final CenterCacheNodeFactory INSTANCE = new CenterCacheNodeFactory();

	/**
	 * The container is captured by the anonymous node and used for every lookup and registration
	 * it makes.
	 */
	@Override
	public Object newInstance(Type type, final BeanContainer container,final String paramName)throws Exception {
		
		return new SelfCacheNode() {
			@Override
			public void update(String cacheName, Object key, Object value,String clientId) {
				// The local update comes first, outside the try, so an exception from super
				// propagates and skips the relay.
				super.update(cacheName, key, value,clientId);
				try {
					// The cache is looked up by Cache.class and the cache name on every call
					// rather than kept in the node.
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					// Caches that are not a DefaultCache are changed locally only.
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).updateToNodes(key, value,clientId);
					}
				} catch (Throwable e) {
				}
			}
			
			@Override
			public void remove(String cacheName, Object key,String clientId) {
				super.remove(cacheName, key,clientId);
				// Catching Throwable covers Errors as well as exceptions, so nothing from the
				// relay reaches the caller.
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).removeFromNodes(key, clientId);
					}
				} catch (Throwable e) {
				}
			}
			
			@Override
			public void mapPut(String cacheName, Object key, Object mapKey,Object mapValue,String clientId) {
				super.mapPut(cacheName, key, mapKey, mapValue,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).mapPutToNodes(key, mapKey, mapValue,clientId);
					}
				} catch (Throwable e) {
				}
			}
			
			@Override
			public void mapRemove(String cacheName, Object key, Object mapKey,String clientId) {
				super.mapRemove(cacheName, key, mapKey,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).mapRemoveFromNodes(key, mapKey,clientId);
					}
				} catch (Throwable e) {
				}
			}
			
			@Override
			public void mapPutAll(String cacheName, Object key, Map<?, ?> m,String clientId) {
				// The whole map goes to the relay in one call after the local putAll.
				super.mapPutAll(cacheName, key, m,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).mapPutAllToNodes(key, m,clientId);
					}
				} catch (Throwable e) {
				}
			}
			
			@Override
			public void listAdd(String cacheName, Object key, Object e,String clientId) {
				// The element parameter is named e, so the catch variable here is ex to avoid a
				// clash.
				super.listAdd(cacheName, key, e,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).listAddToNodes(key, e,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void setAdd(String cacheName, Object key, Object e,String clientId) {
				super.setAdd(cacheName, key, e,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).setAddToNodes(key, e,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void sortedSetAdd(String cacheName, Object key, Object e,ScoreOf<?> scoreOf,String clientId) {
				// The relay receives the same ScoreOf instance as the local add.
				super.sortedSetAdd(cacheName, key, e, scoreOf,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).sortedSetAddToNodes(key, e, scoreOf,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void listAddAll(String cacheName, Object key, Collection<?> c,String clientId) {
				super.listAddAll(cacheName, key, c,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).listAddAllToNodes(key, c,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void setAddAll(String cacheName, Object key, Collection<?> c,String clientId) {
				super.setAddAll(cacheName, key, c,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).setAddAllToNodes(key, c,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void sortedSetAddAll(String cacheName, Object key,Collection<?> c, ScoreOf<?> scoreOf,String clientId) {
				super.sortedSetAddAll(cacheName, key, c, scoreOf,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).sortedSetAddAllToNodes(key, c, scoreOf,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void setRemove(String cacheName, Object key, Object e,String clientId) {
				super.setRemove(cacheName, key, e,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).setRemoveFromNodes(key, e,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void setRemoveAll(String cacheName, Object key,Collection<?> c,String clientId) {
				super.setRemoveAll(cacheName, key, c,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).setRemoveAllFromNodes(key, c,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void clearMapOrSet(String cacheName, Object key,String clientId) {
				super.clearMapOrSet(cacheName, key,clientId);
				try {
					Cache cache = (Cache) container.get(Cache.class, cacheName);
					if(cache instanceof DefaultCache){
						((DefaultCache)cache).clearMapOrSetFromNodes(key,clientId);
					}
				} catch (Throwable ex) {
				}
			}
			
			@Override
			public void registerNode(String url, String paramName) throws Exception {
				// A name that already has a factory keeps it, so a second registration with
				// another URL is ignored.
				BeanFactory bfactory = container.getFactory(CacheNode.class, paramName);
				if(bfactory == null){
					// Other nodes are reached through a RemoteBeanFactory bound to the URL, which
					// is added as a CacheNode factory under paramName with a fixed timeout of
					// 1000.
					RemoteBeanFactory factory = new RemoteBeanFactory();
					factory.setUrl(url);
					factory.setTimeout(1000);
					container.addFactory(CacheNode.class, paramName, factory);
				}
			}
		};
	}
	
}
