package net.galnenia.crud;

import net.galnenia.commons.util.DataConvert;

/**
 * Ranks values given in sorted order, for templates that number rows: equal values share a rank and
 * the next distinct value takes the following number, e.g. 90, 90, 80 get 1, 1, 2.
 */
public class Rank {
    private int rank;
    private Object lastValue;

    public int get(Object value) {
        // The first call always gives rank 1, whatever the initial null lastValue compares to.
        if (rank == 0 || DataConvert.compare(value, lastValue) != 0) {
            rank++;
            lastValue = value;
        }
        return rank;
    }
}
