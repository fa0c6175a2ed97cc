package net.galnenia.commons.util;

import java.util.List;

/**
 * One page of records together with the total number of records the query matches.
 */
public class QueryResult<T> {

    private final List<T> records;
    private final int totalCount;

    /**
     * pageSize and pageNo describe the page the records were read for; they are not kept.
     */
    public QueryResult(List<T> records, int pageSize, int pageNo, int totalCount) {
        // The list is kept as given, not copied.
        this.records = records;
        this.totalCount = totalCount;
    }

    public List<T> getRecords() {
        return records;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * The number of pages for the total, e.g. 45 records in pages of 20 give 3; a page size of 0
     * or less gives 0.
     */
    public static int getPageCount(int pageSize, int totalCount) {
        // Division rounded up: (45 + 20 - 1) / 20 = 3. A total of 0 gives 0 pages.
        return pageSize <= 0 ? 0 : (totalCount + pageSize - 1) / pageSize;
    }
}
