package net.galnenia.crud.util;

/**
 * Kind of a join; toString gives the words written into a query.
 */
public enum JoinType {
    /**
     * The query uses toString, not name(); example: left is written as "left join".
     */
    inner("join"), left("left join"), right("right join"), full("full join");

    private final String word;

    JoinType(String word) {
        this.word = word;
    }

    @Override
    public String toString() {
        return word;
    }
}
