package net.galnenia.thunwind.meta;

/**
 * Partitioning methods; the names match the database dictionaries.
 */
public enum PartitionType {
    /**
     * Renaming a constant breaks matching against the dictionary names.
     */
    RANGE, LIST, HASH
}
