package net.galnenia.thunwind.fulltext;

import java.util.List;

/**
 * A document to write into a full-text index partition; null terms mean the document is to be
 * deleted from it.
 */
public class FullTextRecord {
    private final String key;
    private final String partition;
    private final List<FullTextTerm> terms;

    public FullTextRecord(String key, String partition, List<FullTextTerm> terms) {
        this.key = key;
        this.partition = partition;
        // Null terms mark a deletion, so an empty list does not mean the same as null.
        this.terms = terms;
    }

    public String getKey() {
        return key;
    }

    public String getPartition() {
        return partition;
    }

    public List<FullTextTerm> getTerms() {
        return terms;
    }
}
