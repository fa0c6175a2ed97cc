/*
 * Returns a new, initialized pool from the inherited settings on every newInstance call, with no
 * caching.
 */
package net.galnenia.nest.cache;

import java.lang.reflect.Type;

import net.galnenia.nest.BeanContainer;

public class RedisClientPoolFactory extends RedisBaseFactory0 {
    @Override
    public Object newInstance(Type type, BeanContainer container, String name) throws Exception {
        return createPool();
    }
}
