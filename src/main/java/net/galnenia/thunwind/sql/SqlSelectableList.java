/*
 * Builds the ordered list of from sources out of the right-recursive from productions.
 */
package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.grammar.Production;

/**
 * The comma separated sources of a from list.
 */
public class SqlSelectableList {
    private List<SqlSelectable> list = new ArrayList<>();

    public List<SqlSelectable> getList() {
        return list;
    }

    @Production(left = "<from>", rights = {"<from item>", "<from chain>"})
    public static SqlSelectableList create(SqlSelectable selectable, SqlSelectableList list) {
        if (list == null) {
            list = new SqlSelectableList();
        }
        // The innermost chain is built first, so inserting at index 0 keeps the written order. For
        // "a, b, c", c is added first, then b before it, then a, which gives [a, b, c].
        list.list.add(0, selectable);
        return list;
    }

    @Production(left = "<from chain>", rights = {"\0,", "<from item>", "<from chain>"})
    public static SqlSelectableList createChain(SqlSelectable selectable, SqlSelectableList list) {
        return create(selectable, list);
    }
}
