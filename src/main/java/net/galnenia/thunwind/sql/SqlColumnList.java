/*
 * Collects the column names of an insert column list while the grammar reduces it.
 */
package net.galnenia.thunwind.sql;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.grammar.Production;

/**
 * The column names of an insert, "(a,b,c)".
 */
public class SqlColumnList {
    private List<String> columns = new ArrayList<>();

    public List<String> getColumns() {
        return columns;
    }

    @Production(left = "<insert column list>", rights = {"\0(", "<name>", "<column chain>", "\0)"})
    public static SqlColumnList create(SqlName column, SqlColumnList list) {
        if (list == null) {
            list = new SqlColumnList();
        }
        // The chain is reduced from its end, so each name goes to the front: "(a,b,c)" adds c,
        // then b, then a, giving [a, b, c].
        list.columns.add(0, column.getName());
        return list;
    }

    @Production(left = "<column chain>", rights = {"\0,", "<name>", "<column chain>"})
    public static SqlColumnList createChain(SqlName column, SqlColumnList list) {
        return create(column, list);
    }
}
