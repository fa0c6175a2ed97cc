/*
 * Holds process-wide indexing settings in static fields with static getters and setters, so every
 * caller sees the last value set. The defaults are one indexing thread, batches of 100 and a key
 * fetch size of 200000.
 */
package net.galnenia.thunwind.fulltext;

public class FullTextConfig {
    /**
     * Defaults to false.
     */
    private static boolean log;
    private static int indexThreadCount = 1;
    private static int indexBatchSize = 100;
    private static int indexKeyFetchSize = 200000;
    /**
     * Has no initializer, so it stays 0 until a setter assigns it.
     */
    private static int indexPartitionFetchSize;

    public static boolean isLog() {
        return log;
    }

    public static void setLog(boolean log) {
        FullTextConfig.log = log;
    }

    public static int getIndexThreadCount() {
        return indexThreadCount;
    }

    public static void setIndexThreadCount(int indexThreadCount) {
        FullTextConfig.indexThreadCount = indexThreadCount;
    }

    public static int getIndexBatchSize() {
        return indexBatchSize;
    }

    public static void setIndexBatchSize(int indexBatchSize) {
        FullTextConfig.indexBatchSize = indexBatchSize;
    }

    public static int getIndexPartitionFetchSize() {
        return indexPartitionFetchSize;
    }

    public static void setIndexPartitionFetchSize(int indexPartitionFetchSize) {
        FullTextConfig.indexPartitionFetchSize = indexPartitionFetchSize;
    }

    public static int getIndexKeyFetchSize() {
        return indexKeyFetchSize;
    }

    public static void setIndexKeyFetchSize(int indexKeyFetchSize) {
        FullTextConfig.indexKeyFetchSize = indexKeyFetchSize;
    }
}
