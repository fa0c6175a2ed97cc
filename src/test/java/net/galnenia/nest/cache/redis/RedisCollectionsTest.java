/*
 * Runs list, hash, set and sorted-set commands against a live Redis server and checks each reply,
 * including the List, Deque and object views of a list. Each test takes a client from the pool in
 * try-with-resources and works on a key built by RedisClientTest.key. It deletes that key in a
 * finally block, so a failed assertion leaves no data behind for the next run.
 */
package net.galnenia.nest.cache.redis;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Lists, hashes, sets and sorted sets of a pooled client, on the server of RedisClientTest.
 */
public class RedisCollectionsTest {

    @TempDir
    Path webRoot;

    /**
     * Encodes as UTF-8, the same charset strings() decodes with, so values written here compare
     * equal to the strings read back.
     */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Decodes each reply element in the order the server returned it, so comparing the result to a
     * List also checks order; callers wrap it in a HashSet where the server gives no order.
     */
    private static List<String> strings(byte[][] bytesArray) {
        List<String> list = new ArrayList<>();
        for (byte[] bytes : bytesArray) {
            list.add(new String(bytes, StandardCharsets.UTF_8));
        }
        return list;
    }

    @Test
    void listOperationsAndViews() throws Exception {
        try (RedisClient client = RedisClientTest.pool(webRoot).get()) {
            RedisList list = client.getList(RedisClientTest.key("list"));
            try {
                // The key starts empty, so pushing three values returns length 3, and the left
                // push makes it a b c d with length 4.
                assertEquals(3, list.rpushString("b", "c", "d"));
                assertEquals(4, list.lpushString("a"));
                // Inserting after the first "b" gives a b b2 c d, length 5.
                assertEquals(5, list.insertStringAfter("b", "b2"));
                // The assertion below shows the two values going in at index 2 in the order given:
                // a b x y b2 c d.
                list.addString(2, "x", "y");
                assertEquals(Arrays.asList("a", "b", "x", "y", "b2", "c", "d"), Arrays.asList(list.rangeString(0, -1)));
                // The removed element is returned, leaving a b y b2 c d.
                assertEquals("x", list.remStringAt(2));
                // A count of 0 removes every match of "y"; one is found, so the list becomes a b
                // b2 c d.
                assertEquals(1, list.remString(0, "y"));
                list.setString(2, "B2");
                assertEquals("B2", list.indexString(2));
                // lpos searches from the head and returns the zero-based index, or -1 when the
                // value is absent.
                assertEquals(2, list.lposString("B2"));
                assertEquals(-1, list.lposString("zzz"));
                // With a second "a" at the tail the list is a B-style a b B2 c d a; rpos returns
                // 5, the last match, not the "a" at index 0.
                list.rpushString("a");
                assertEquals(5, list.rposString("a"));
                assertEquals("a", list.rpopString());
                // Popping removed the tail "a", and trimming from index 1 to -1 drops the head
                // "a", which leaves b B2 c d.
                list.trim(1, -1);
                assertEquals(Arrays.asList("b", "B2", "c", "d"), Arrays.asList(list.rangeString(0, -1)));

                // the List and Deque views read and write the server
                List<String> view = list.toStringList();
                assertEquals(4, view.size());
                assertEquals("c", view.get(2));
                assertEquals(3, view.indexOf("d"));
                // Removing "B2" gives b c d, inserting at 0 gives a b c d, and add appends e, as
                // the copy below shows.
                assertTrue(view.remove("B2"));
                view.add(0, "a");
                view.add("e");
                assertEquals(Arrays.asList("a", "b", "c", "d", "e"), new ArrayList<>(view));
                // An index past the size throws, as java.util.List requires, instead of returning
                // null.
                assertThrows(IndexOutOfBoundsException.class, () -> view.get(9));
                Deque<String> deque = list.toStringDeque();
                // pollFirst takes the head "a", removeLast takes "e", and push puts "z" at the
                // head, where peek reads it: z b c d.
                assertEquals("a", deque.pollFirst());
                assertEquals("e", deque.removeLast());
                deque.push("z");
                assertEquals("z", deque.peek());
                assertEquals(Arrays.asList("z", "b", "c", "d"), Arrays.asList(list.rangeString(0, -1)));
                // Redis deletes a list key when its last element goes, so after clear the key no
                // longer exists; on the empty deque peekFirst returns null and pop throws.
                deque.clear();
                assertFalse(list.exists());
                assertNull(deque.peekFirst());
                assertThrows(NoSuchElementException.class, deque::pop);

                // objects go through the client's serializer
                List<Object> objects = list.toObjectList();
                // The list is empty here, so the serialized [1, 2] lands at index 0 and 7L at
                // index 1; reading them back as equal objects shows the round trip through the
                // serializer.
                objects.add(Arrays.asList(1, 2));
                objects.add(7L);
                assertEquals(Arrays.asList(1, 2), list.indexObject(0));
                assertEquals(1, objects.indexOf(7L));
                assertEquals(7L, list.rpopObject());
            } finally {
                list.del();
            }
        }
    }

    @Test
    void hashOperations() throws Exception {
        try (RedisClient client = RedisClientTest.pool(webRoot).get()) {
            RedisMap map = client.getMap(RedisClientTest.key("map"));
            try {
                // set returns true when the field is new and false when it overwrites one; the
                // overwrite still stores "one", as the get below shows.
                assertTrue(map.set("a", bytes("1")));
                assertFalse(map.set("a", bytes("one")));
                Map<String, byte[]> values = new LinkedHashMap<>();
                values.put("b", bytes("two"));
                values.put("c", bytes("three"));
                map.mset(values);
                // An empty map must be accepted without an exception and must change nothing; the
                // count of 3 below confirms this.
                map.mset(new LinkedHashMap<>());

                assertEquals(3, map.len());
                assertArrayEquals(bytes("one"), map.get("a"));
                assertNull(map.get("x"));
                assertTrue(map.exists("b"));
                assertFalse(map.exists("x"));
                // valueExists looks at the stored values, not at the field names.
                assertTrue(map.valueExists(bytes("three")));
                assertFalse(map.valueExists(bytes("four")));
                // The field names are compared as sets because a hash keeps no order.
                assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(Arrays.asList(map.keys())));
                assertEquals(3, map.vals().size());
                Map<String, byte[]> all = map.getAll();
                assertArrayEquals(bytes("two"), all.get("b"));
                // The first delete finds the field and returns true; the second finds nothing and
                // returns false.
                assertTrue(map.del("b"));
                assertFalse(map.del("b"));
                assertEquals(2, map.len());
            } finally {
                client.del(map.name);
            }
        }
    }

    @Test
    void setOperations() throws Exception {
        try (RedisClient client = RedisClientTest.pool(webRoot).get()) {
            RedisSet set = client.getSet(RedisClientTest.key("set"));
            try {
                // add counts only the members that are new: "a" and "b" give 2, and then only "c"
                // counts, giving 1.
                assertEquals(2, set.add(bytes("a"), bytes("b")));
                assertEquals(1, set.add(bytes("b"), bytes("c")));
                assertEquals(3, set.card());
                assertTrue(set.isMember(bytes("c")));
                assertFalse(set.isMember(bytes("d")));
                assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(strings(set.members())));
                // Only "a" is removed, because "d" was never a member, so the count is 1.
                assertEquals(1, set.rem(bytes("a"), bytes("d")));
            } finally {
                // "b" and "c" are still present, so the key exists and del reports true.
                assertTrue(set.del());
            }
        }
    }

    @Test
    void sortedSetOperations() throws Exception {
        try (RedisClient client = RedisClientTest.pool(webRoot).get()) {
            RedisSortedSet sorted = client.getSortedSet(RedisClientTest.key("zset"));
            try {
                // Re-adding "b" returns false because the member exists, but its score becomes
                // 2.5.
                assertTrue(sorted.add(bytes("b"), 2f));
                assertFalse(sorted.add(bytes("b"), 2.5f));
                @SuppressWarnings("unchecked")
                SortedItem<byte[]>[] items = new SortedItem[] { new SortedItem<>(bytes("a"), 1f),
                    new SortedItem<>(bytes("c"), 3f), new SortedItem<>(bytes("inf"), Float.POSITIVE_INFINITY) };
                assertEquals(3, sorted.add(items));
                assertEquals(4, sorted.card());
                // Ranks follow score, a 1, b 2.5, c 3, inf +inf; negative indexes count from the
                // end, so (-1, -1) is only the last member.
                assertEquals(Arrays.asList("a", "b", "c", "inf"), strings(sorted.range(0, -1)));
                assertEquals(Arrays.asList("inf"), strings(sorted.range(-1, -1)));
                // Both score bounds are inclusive: 2..3 takes b (2.5) and c (exactly 3), and the
                // infinite bounds below take inf and a.
                assertEquals(Arrays.asList("b", "c"), strings(sorted.rangeByScore(2f, 3f)));
                assertEquals(Arrays.asList("c", "inf"), strings(sorted.rangeByScore(3f, Float.POSITIVE_INFINITY)));
                assertEquals(Arrays.asList("a"), strings(sorted.rangeByScore(Float.NEGATIVE_INFINITY, 1f)));
                // Rank is zero-based by ascending score, so b is 1; a member that is absent gives
                // null, not -1.
                assertEquals(1, sorted.rank(bytes("b")));
                assertNull(sorted.rank(bytes("x")));
                // a and inf are removed and x is absent, so the count is 2, leaving b and c.
                assertEquals(2, sorted.rem(bytes("a"), bytes("inf"), bytes("x")));
                Set<String> rest = new HashSet<>(strings(sorted.range(0, -1)));
                assertEquals(new HashSet<>(Arrays.asList("b", "c")), rest);
            } finally {
                assertTrue(sorted.del());
            }
        }
    }
}
