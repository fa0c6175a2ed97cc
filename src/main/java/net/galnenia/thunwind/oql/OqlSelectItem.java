package net.galnenia.thunwind.oql;

import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.map.EntityListMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.ToOneMap;
import net.galnenia.thunwind.map.ValueMemberMap;

/**
 * What the result reader needs to know about one select item: its alias, type, SQL alias, whether
 * it is a result column, the lazy members to load at once and how many columns it takes.
 */
public class OqlSelectItem {
    private String aliasName;
    private Class<?> type;
    private final String sqlAlias;
    private final boolean toResult;
    private final int row;
    private final int column;
    private Set<String> noLazys;
    /**
     * Stays 1 for any item that is not an entity.
     */
    private int selectCount = 1;

    public OqlSelectItem(String aliasName, Class<?> type, String sqlAlias, boolean toResult, int row, int column) {
        this.aliasName = aliasName;
        this.type = type;
        this.sqlAlias = sqlAlias;
        this.toResult = toResult;
        this.row = row;
        this.column = column;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public String getSqlAlias() {
        return sqlAlias;
    }

    public boolean isToResult() {
        return toResult;
    }

    public Set<String> getNoLazys() {
        return noLazys;
    }

    public void setNoLazys(Set<String> noLazys) {
        this.noLazys = noLazys;
    }

    /**
     * null noLazys means no lazy member is loaded at once.
     */
    public boolean isNoLazy(String field) {
        return noLazys != null && noLazys.contains(field);
    }

    public int getSelectCount() {
        return selectCount;
    }

    /**
     * Counts the columns an entity item takes, in the order the reader consumes them: the key
     * columns of each to-one member, one per loaded value member and one per entity list.
     */
    public void init(OqlParseContext context) throws PersistenceException {
        EntityMap<?> entityMap;
        try {
            entityMap = context.getManager().fetchEntityMap(type);
        } catch (PersistenceException ex) {
            // A failed lookup is reported at the item's position in the statement.
            throw new QueryParseException(ex.getMessage(), row, column, ex);
        }
        // Not an entity type: the item takes one column.
        if (entityMap == null) {
            return;
        }
        int count = 0;
        for (MemberMap memberMap : entityMap.getMemberList()) {
            if (memberMap instanceof ToOneMap) {
                // All key columns of a to-one member are counted, lazy or not.
                count += ((ToOneMap) memberMap).getColumns().size();
            } else if (memberMap instanceof ValueMemberMap) {
                // A lazy value member counts only if listed in noLazys, so setNoLazys must come
                // before init.
                if (!memberMap.isLazy() || isNoLazy(memberMap.getField())) {
                    count++;
                }
            } else if (memberMap instanceof EntityListMap) {
                // Each entity list takes one column, lazy or not. E.g. a to-one with two key
                // columns, three eager values, one unlisted lazy value and one list give 2 + 3 + 1
                // = 6.
                count++;
            }
        }
        selectCount = count;
    }
}
