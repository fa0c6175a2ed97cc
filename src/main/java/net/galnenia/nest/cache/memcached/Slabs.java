/*
 * Turns a flat statistics map into two totals plus one Slab object per slab id. The constructor
 * does all the work in a single pass over the map. Two fixed keys fill the totals. Every other key
 * is read as a slab id and a field name joined by a colon; the matching Slab is looked up or
 * created, and the parsed value is stored in it. The getters then expose the result, and getSlabs
 * hands out the internal list itself rather than a copy.
 */
package net.galnenia.nest.cache.memcached;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Slabs {

    /**
     * Holds at most one entry per slab id, in the order each id first appears while the map is
     * iterated.
     */
    private List<Slab> slabs = new ArrayList<Slab>();
    private int activeSlabs;
    private long totalMalloced;

    public Slabs(Map<String, String> stat) {

        for (Map.Entry<String, String> entry : stat.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();

            if ("active_slabs".equals(key)) {

                activeSlabs = Integer.parseInt(value);

            } else if ("total_malloced".equals(key)) {

                totalMalloced = Long.parseLong(value);

            } else {

                // Example: the key "5:chunk_size" splits into "5" and "chunk_size", giving slab id
                // 5 and field name chunk_size.
                String[] parts = key.split(":");

                try {

                    // A first part that is not an integer throws here, and the catch below skips
                    // the entry before any slab is created.
                    int slabId = Integer.parseInt(parts[0]);
                    String name = parts[1];

                    Slab slab = null;

                    // A linear search keeps one Slab per id, so later fields of slab 5 land on the
                    // object made for its first field.
                    for (Slab item : slabs) {
                        if (item.getSlabId() == slabId) {
                            slab = item;
                            break;
                        }
                    }


                    // The slab is added before its value is parsed, so a new slab stays in the
                    // list even when its value fails to parse or its field name matches none
                    // below.
                    if (slab == null) {
                        slab = new Slab();
                        slab.setSlabId(slabId);
                        slabs.add(slab);
                    }

                    // Every field is parsed as an int. A non-numeric value, or one above
                    // 2147483647, throws NumberFormatException; the entry is then skipped and that
                    // field keeps its default.
                    int number = Integer.parseInt(value);

                    if ("chunk_size".equals(name)) {
                        slab.setChunkSize(number);
                    } else if ("chunks_per_page".equals(name)) {
                        slab.setChunksPerPage(number);
                    } else if ("total_pages".equals(name)) {
                        slab.setTotalPages(number);
                    } else if ("total_chunks".equals(name)) {
                        slab.setTotalChunks(number);
                    } else if ("used_chunks".equals(name)) {
                        slab.setUsedChunks(number);
                    } else if ("free_chunks".equals(name)) {
                        slab.setFreeChunks(number);
                    } else if ("free_chunks_end".equals(name)) {
                        slab.setFreeChunksEnd(number);
                    } else if ("mem_requested".equals(name)) {
                        slab.setMemRequested(number);
                    } else if ("get_hits".equals(name)) {
                        slab.setGetHits(number);
                    } else if ("cmd_set".equals(name)) {
                        slab.setCmdSet(number);
                    } else if ("delete_hits".equals(name)) {
                        slab.setDeleteHits(number);
                    } else if ("incr_hits".equals(name)) {
                        slab.setIncrHits(number);
                    } else if ("decr_hits".equals(name)) {
                        slab.setDecrHits(number);
                    } else if ("cas_hits".equals(name)) {
                        slab.setCasHits(number);
                    } else if ("cas_badval".equals(name)) {
                        slab.setCasBadval(number);
                    } else if ("touch_hits".equals(name)) {
                        slab.setTouchHits(number);
                    }

                } catch (NumberFormatException e) {
                    // ignore
                }

            }

        }

    }

    public List<Slab> getSlabs() {
        return slabs;
    }

    public int getActiveSlabs() {
        return activeSlabs;
    }

    public long getTotalMalloced() {
        return totalMalloced;
    }

}
