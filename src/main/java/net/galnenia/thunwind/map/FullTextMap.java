/*
 * Maps an entity member that exists only for full-text indexing. It reports itself as read-only,
 * not lazy, not settable and with no referenced columns. It carries the tokenize, store and sort
 * flags fixed at construction.
 */
package net.galnenia.thunwind.map;

import java.util.Collections;
import java.util.List;

public class FullTextMap extends AbstractMemberMap implements IndexFullTextable{
	private boolean stored;
	private boolean sortable;
    private boolean tokenized;

	public FullTextMap(String field, boolean tokenized, boolean stored, boolean sortable) {
	    super(field);
	    this.tokenized = tokenized;
		this.stored = stored;
		this.sortable = sortable;
	}

	@Override
	public boolean isLazy() {
		return false;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public List<String> getRefColumns() {
		// This is the shared immutable empty list, so callers must never add to it.
		return Collections.EMPTY_LIST;
	}

	@Override
	public boolean isIndexFullText() {
		return true;
	}

	@Override
	public boolean isFullTextStored() {
		return stored;
	}

	@Override
	public boolean isFullTextSortable() {
		return sortable;
	}

	@Override
	public boolean isFullTextTokenized() {
		return tokenized;
	}

	@Override
	protected boolean settable() {
		return false;
	}
}
