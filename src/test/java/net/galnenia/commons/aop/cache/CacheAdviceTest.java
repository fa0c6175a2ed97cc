/*
 * Checks CacheAdvice applied through an Aspect with a CachePointcut. getCache is overridden so
 * every annotated Repository method reads and writes the one SimpleCache field. Repository counts
 * real executions in computed, so a test tells a cache hit from a call that reached the target by
 * whether the counter moved. The first two tests wrap an existing instance with
 * aspect.advice(target, class). The third builds an advised subclass from a constructor and calls
 * it directly.
 */
package net.galnenia.commons.aop.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;

import net.galnenia.commons.aop.aspect.Aspect;
import net.galnenia.commons.cache.Cache;
import net.galnenia.commons.cache.CacheEvict;
import net.galnenia.commons.cache.CachePut;
import net.galnenia.commons.cache.Cacheable;
import net.galnenia.commons.cache.SimpleCache;

import org.junit.jupiter.api.Test;

class CacheAdviceTest {

    public static class Repository {
        /**
         * Counts executions of the real methods; a call answered from the cache leaves it
         * unchanged.
         */
        public int computed;

        /**
         * The key expression id makes the cache key the id's string form, so find(1) is stored
         * under "1".
         */
        @Cacheable(name = "repo", key = "id")
        public String find(int id) {
            computed++;
            return "v" + id + "#" + computed;
        }

        /**
         * When id >= 0 is false the call bypasses the cache entirely; otherwise the key is neg
         * followed by the id, e.g. neg5.
         */
        @Cacheable(name = "repo", key = "'neg' + id", condition = "id >= 0")
        public String findChecked(int id) {
            computed++;
            return "c" + id + "#" + computed;
        }

        /**
         * Runs on every call and writes its result under the same key as find, so a later find(1)
         * returns the refreshed value without executing.
         */
        @CachePut(name = "repo", key = "id")
        public String refresh(int id) {
            computed++;
            return "r" + id + "#" + computed;
        }

        /**
         * Removes only the given id's key; other entries stay, as the test checks for key 2.
         */
        @CacheEvict(name = "repo", key = "id")
        public void drop(int id) {
        }
    }

    private final SimpleCache<String, Object> cache = new SimpleCache<>();

    /** Serves the cache of the test under the name the annotations give. */
    private final CacheAdvice advice = new CacheAdvice() {
        @Override
        protected Cache<String, Object> getCache(String name) {
            // Fails the test if any annotation names a cache other than repo.
            assertEquals("repo", name);
            return cache;
        }
    };

    private final Aspect aspect = new Aspect(advice, new CachePointcut());

    @Test
    void cacheablePutAndEvictThroughDelegatingProxy() throws Exception {
        Repository target = new Repository();
        // The returned object delegates to target, so target.computed counts the calls that got
        // past the cache.
        Repository repository = aspect.advice(target, Repository.class);

        String first = repository.find(1);
        assertEquals(first, repository.find(1));
        assertEquals(1, target.computed);
        repository.find(2);
        assertEquals(2, target.computed);
        assertEquals(first, cache.getCache("1"));

        String refreshed = repository.refresh(1);
        assertEquals(3, target.computed);
        assertEquals(refreshed, cache.getCache("1"));
        assertEquals(refreshed, repository.find(1));
        assertEquals(3, target.computed);

        repository.drop(1);
        assertFalse(cache.contains("1"));
        assertTrue(cache.contains("2"));
        // After the eviction find(1) executes again and embeds the new counter value 4, so its
        // result differs from the refreshed one.
        assertNotEquals(refreshed, repository.find(1));
        assertEquals(4, target.computed);
    }

    @Test
    void conditionKeepsCallsOutOfTheCache() throws Exception {
        Repository target = new Repository();
        Repository repository = aspect.advice(target, Repository.class);

        // Both calls with -1 execute and nothing is stored, leaving the counter at 2.
        repository.findChecked(-1);
        repository.findChecked(-1);
        assertEquals(2, target.computed);
        assertFalse(cache.contains("neg-1"));

        // The second call with 5 is answered from the cache, so only one execution is added,
        // bringing the counter to 3.
        repository.findChecked(5);
        repository.findChecked(5);
        assertEquals(3, target.computed);
        assertTrue(cache.contains("neg5"));
    }

    @Test
    void advisedSubclassCachesItsOwnCalls() throws Exception {
        // As the container does: ask the aspect first, then build from the advised constructor.
        assertTrue(aspect.shouldAdvice(Repository.class));
        Constructor constructor = aspect.advice(Repository.class.getConstructor());
        // The advised constructor is invoked with the advice and the aspect as its arguments; the
        // subclass instance is its own target, so computed is read on it directly.
        Repository repository = (Repository) constructor.newInstance(advice, aspect);

        String first = repository.find(7);
        assertEquals(first, repository.find(7));
        assertEquals(1, repository.computed);
    }
}
