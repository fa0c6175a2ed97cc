/*
 * Member mapping that reports whether and how it is indexed for full-text search.
 */
package net.galnenia.thunwind.map;

public interface IndexFullTextable extends MemberMap{
    boolean isIndexFullText();
    boolean isFullTextTokenized();
    boolean isFullTextStored();
    boolean isFullTextSortable();
}
