package net.galnenia.commons.aop.cache;

import java.lang.reflect.Method;

import net.galnenia.commons.util.StringUtils;

/**
 * One cache entry of a method: what it does, the name of the cache (empty for the default cache),
 * how the key is made and the condition under which calls use the cache (none: all calls). An
 * entry made without a method holds factories, and the advice binds it to each method it meets.
 */
public class CacheInfo {

    private final CacheMethodType type;
    private final String name;
    private CacheKeyProvider keyProvider;
    private CacheKeyProviderFactory keyProviderFactory;
    private CacheCondition condition;
    private CacheConditionFactory conditionFactory;

    /**
     * An entry of the method, with key and condition as expressions over the target and the
     * arguments; an empty key gives the one key "class.method", as a cache element of the
     * configuration without key does.
     */
    public CacheInfo(CacheMethodType type, String name, String key, String condition, Method method) throws Exception {
        this.type = type;
        this.name = name;
        if (StringUtils.isEmpty(key)) {
            // The same key for every call, so all calls of the method share one cached value; for
            // method load of class a.B the key is "a.B.load".
            keyProvider = new StringCacheKeyProvider(method.getDeclaringClass().getName() + "." + method.getName());
        } else {
            keyProvider = new EvalCacheKeyProvider(key, method);
        }
        if (!StringUtils.isEmpty(condition)) {
            this.condition = new EvalCacheCondition(condition, method);
        }
    }

    /**
     * An entry for any method, with key and condition as expressions.
     */
    public CacheInfo(CacheMethodType type, String name, String key, String condition) {
        this.type = type;
        this.name = name;
        // Unlike the constructor with a method, an empty key is passed on here rather than
        // replaced by "class.method".
        keyProviderFactory = new EvalCacheKeyProviderFacotry(key);
        if (!StringUtils.isEmpty(condition)) {
            conditionFactory = new EvalCacheConditionFactory(condition);
        }
    }

    /**
     * An entry for any method whose keys come from keyProvider.
     */
    public CacheInfo(CacheMethodType type, String name, CacheKeyProvider keyProvider, String condition) {
        this.type = type;
        this.name = name;
        // With no key factory, bind keeps this provider for every method and only the condition is
        // made per method.
        this.keyProvider = keyProvider;
        if (!StringUtils.isEmpty(condition)) {
            conditionFactory = new EvalCacheConditionFactory(condition);
        }
    }

    private CacheInfo(CacheMethodType type, String name, CacheKeyProvider keyProvider, CacheCondition condition) {
        this.type = type;
        this.name = name;
        this.keyProvider = keyProvider;
        this.condition = condition;
    }

    /**
     * This entry for method of class c: itself when it holds no factories.
     */
    CacheInfo bind(Class<?> c, Method method) throws Exception {
        // Nothing is left to bind, so the entry itself is shared between methods.
        if (keyProviderFactory == null && conditionFactory == null) {
            return this;
        }
        // A new entry each time, so this one keeps its factories for the next method it is bound
        // to.
        return new CacheInfo(type, name,
                keyProviderFactory == null ? keyProvider : keyProviderFactory.getProvider(c, method),
                conditionFactory == null ? condition : conditionFactory.getCondition(c, method));
    }

    public CacheMethodType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The key of a call; only for an entry bound to its method.
     */
    public String getKey(Object obj, Object... parameters) throws Exception {
        return keyProvider.getKey(obj, parameters);
    }

    /**
     * Whether a call uses the cache; only for an entry bound to its method.
     */
    public boolean accept(Object obj, Object... parameters) throws Exception {
        // A null condition accepts every call; an entry that still holds a condition factory also
        // has a null condition.
        return condition == null || condition.accept(obj, parameters);
    }
}
