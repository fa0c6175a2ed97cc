package net.galnenia.commons.cache;

import java.util.Set;

/**
 * 容器缓存集合元素事件监听器
 */
public interface CacheSetListener<K, E> extends CacheEventListener {

    /**
     * 监听添加集合元素和从 Map 中拿去已有集合并添加元素
     *
     * @param cache 容器缓存
     * @param key   id
     * @param e     元素
     */
    void setAdd(Cache<? extends K, Set<? extends E>> cache, K key, E e) throws Exception;

    /**
     * 当从容器缓存中取出集合并移除一个元素时触发
     *
     * @param cache 容器缓存
     * @param key   id
     * @param e     元素
     */
    void setRemove(Cache<? extends K, Set<? extends E>> cache, K key, E e) throws Exception;

    /**
     * 当从容器缓存中移除一个空集合时触发
     *
     * @param cache 容器缓存
     * @param key   id
     */
    void setClear(Cache<? extends K, Set<? extends E>> cache, K key) throws Exception;

}
