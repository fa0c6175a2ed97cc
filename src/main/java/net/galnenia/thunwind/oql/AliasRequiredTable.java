package net.galnenia.thunwind.oql;

/**
 * A table whose columns are only reached through its alias, as its members are not known in
 * advance; bare names never resolve against it.
 */
public abstract class AliasRequiredTable extends OqlTable {
}
