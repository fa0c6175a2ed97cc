package net.galnenia.thunwind.map;

/**
 * A member holding a single value of the entity (a column or a computed value); it may be loaded
 * lazily and indexed for full-text search.
 */
public abstract class ValueMemberMap extends SingleMap implements IndexFullTextable {
    /**
     * All full-text flags start as false until they are set.
     */
    private boolean indexFullText;
    private boolean fullTextTokenized;
    private boolean fullTextStored;
    private boolean fullTextSortable;

    protected ValueMemberMap(String field) {
        super(field);
    }

    @Override
    public boolean isIndexFullText() {
        return indexFullText;
    }

    public void setIndexFullText(boolean indexFullText) {
        this.indexFullText = indexFullText;
    }

    @Override
    public boolean isFullTextTokenized() {
        return fullTextTokenized;
    }

    public void setFullTextTokenized(boolean fullTextTokenized) {
        this.fullTextTokenized = fullTextTokenized;
    }

    @Override
    public boolean isFullTextStored() {
        return fullTextStored;
    }

    public void setFullTextStored(boolean fullTextStored) {
        this.fullTextStored = fullTextStored;
    }

    @Override
    public boolean isFullTextSortable() {
        return fullTextSortable;
    }

    public void setFullTextSortable(boolean fullTextSortable) {
        this.fullTextSortable = fullTextSortable;
    }
}
