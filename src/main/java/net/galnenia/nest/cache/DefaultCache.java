/*
 * A Cache that can push each kind of change to the other cache nodes. The central node calls these
 * methods after applying the same change locally.
 */
package net.galnenia.nest.cache;

import java.util.Collection;
import java.util.Map;

import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.ScoreOf;

public interface DefaultCache<K, V> extends Cache<K, V> {
	
	/**
	 * Every method takes the cache key and the clientId of the node operation that triggered it.
	 */
	void updateToNodes(K key,V value,String clientId);
	
	void removeFromNodes(K key,String clientId);
	
	void mapPutToNodes(K key,Object mapKey,Object mapValue,String clientId);
	
	void mapRemoveFromNodes(K key,Object mapKey,String clientId);
	
	void mapPutAllToNodes(K key,Map<?, ?> m,String clientId);
	
	void listAddToNodes(K key,Object e,String clientId);
	
	void setAddToNodes(K key,Object e,String clientId);
	
	void sortedSetAddToNodes(K key,Object e,ScoreOf<?> scoreOf,String clientId);
	
	void setRemoveFromNodes(K key,Object e,String clientId);
	
	void listAddAllToNodes(K key,Collection<?> c,String clientId);
	
	void setAddAllToNodes(K key,Collection<?> c,String clientId);
	
	void sortedSetAddAllToNodes(K key,Collection<?> c, ScoreOf<?> scoreOf,String clientId);
	
	void setRemoveAllFromNodes(K key,Collection<?> c,String clientId);
	
	/**
	 * Pairs with clearMapOrSet on the node, covering both maps and sets under one key.
	 */
	void clearMapOrSetFromNodes(K key,String clientId);

}
