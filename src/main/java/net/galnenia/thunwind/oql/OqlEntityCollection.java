/*
 * Ranges over the elements of a collection member of another table. init resolves the collection
 * name, creates an OqlEntityClass for the element type under this range's alias, shares its SQL
 * alias, and builds linkSql, the condition tying element rows to the owner row. Member lookups,
 * link parameters and not-null marks all go to the element table. The from clause is the element
 * table's plus any many-to-many middle table, and the where clause is linkSql joined with the
 * element table's own conditions.
 */
package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.map.CollectionMap;
import net.galnenia.thunwind.map.EntityListMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.ManyToManyMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.OneToManyMap;

/**
 * The rows of an entity collection member, e.g. "u.roles" in "exists r in u.roles: ...": the
 * element table, linked to the owner row by the where clause.
 */
public class OqlEntityCollection extends OqlTable {
    private final String name;
    private OqlEntityClass elementTable;
    private String middleTable;
    private String linkSql;

    public OqlEntityCollection(String name) {
        this.name = name;
    }

    @Override
    protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
        OqlName collection = new OqlName(name);
        collection.setPosition(row, column);
        collection.init(context);
        MemberMap memberMap = collection.getMemberMap();
        // The name must resolve through a member chain to a collection member; a bare table alias
        // has an empty chain and is rejected.
        if (!(memberMap instanceof CollectionMap) || collection.getMemberChain().length() == 0) {
            throw new QueryParseException(name + " is not a collection of entities", row, column);
        }
        CollectionMap collectionMap = (CollectionMap) memberMap;
        elementTable = new OqlEntityClass(collectionMap.getElementType(), aliasName, null);
        elementTable.setPosition(row, column);
        elementTable.init(context, null);
        super.init(context, aliasSet);
        // Shares the element table's alias so that member SQL and linkSql refer to the same table.
        sqlAlias = elementTable.sqlAlias;

        String memberChain = collection.getMemberChain();
        int index = memberChain.lastIndexOf('.');
        // The owner is the entity holding the collection: for "dept.staff" the index is 4, the
        // prefix "dept." and the owner type that of "dept"; for "staff" the prefix is empty and
        // the owner is the parent table's entity.
        String prefix = index > 0 ? memberChain.substring(0, index + 1) : "";
        OqlTable parent = collection.getParent();
        EntityMap<?> parentEntityMap = context.getManager().getEntityMap(parent.getMemberType(index > 0 ? memberChain.substring(0, index) : "", context));
        EntityMap<?> elementEntityMap = elementTable.getEntityMap();
        StringBuilder buffer = new StringBuilder();
        if (collectionMap instanceof OneToManyMap) {
            List<String> columns = ((OneToManyMap) collectionMap).getColumns();
            List<String> keys = parentEntityMap.getKeys();
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    buffer.append(" and ");
                }
                // One-to-many: each element foreign key column equals the owner key at the same
                // position, read through the parent so a prefixed key like "dept.id" can use its
                // foreign key column.
                buffer.append(sqlAlias).append(".").append(columns.get(i)).append("=").append(parent.getMemberSql(prefix + keys.get(i), context));
            }
        } else if (collectionMap instanceof ManyToManyMap) {
            ManyToManyMap manyToManyMap = (ManyToManyMap) collectionMap;
            // Many-to-many: the middle table gets its own alias and is added to the from clause;
            // both equalities use only the first key of owner and element.
            String middleAlias = context.getSqlAlias(manyToManyMap.getTable().toLowerCase());
            middleTable = manyToManyMap.getTable() + " " + middleAlias;
            buffer.append(middleAlias).append(".").append(manyToManyMap.getJoinColumn()).append("=")
                    .append(parent.getMemberSql(prefix + parentEntityMap.getKeys().get(0), context)).append(" and ")
                    .append(middleAlias).append(".").append(manyToManyMap.getReverseJoinColumn()).append("=")
                    .append(sqlAlias).append(".").append(elementEntityMap.getKeyFields().get(0).getColumn());
        } else if (collectionMap instanceof EntityListMap) {
            EntityListMap entityListMap = (EntityListMap) collectionMap;
            // Entity list: the element's join column equals the owner's column, read as a raw
            // "[column]".
            buffer.append(sqlAlias).append(".").append(entityListMap.getJoinColumn()).append("=")
                    .append(parent.getMemberSql(prefix + "[" + entityListMap.getColumn() + "]", context));
        } else {
            throw new QueryParseException(name + " is not a collection of entities", row, column);
        }
        linkSql = buffer.toString();
    }

    @Override
    public Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {
        return elementTable.getMemberType(memberChain, context);
    }

    @Override
    public String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException {
        return elementTable.getMemberSql(memberChain, context);
    }

    @Override
    public void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException {
        elementTable.initMemberLinkParameters(linkParameters, context);
    }

    @Override
    public boolean setNotNull(String property) {
        return elementTable.setNotNull(property);
    }

    @Override
    protected String createFromSql(OqlMakeContext context) throws PersistenceException {
        String sql = elementTable.getFromSql(context);
        // The middle table, if any, follows the element table after a comma.
        return middleTable == null ? sql : sql + "," + middleTable;
    }

    @Override
    protected String createWhereSql(OqlMakeContext context) throws PersistenceException {
        String sql = elementTable.getWhereSql(context);
        // linkSql always comes first, followed by the element table's join conditions if it has
        // any.
        return sql == null ? linkSql : linkSql + " and " + sql;
    }

    @Override
    protected String createTempFromSql(OqlParseContext context) throws PersistenceException {
        String sql = elementTable.initFromSql(context);
        // Null stays null, since the element's from clause is then not fixed at parse time.
        return sql == null || middleTable == null ? sql : sql + "," + middleTable;
    }

    @Override
    protected String createTempWhereSql(OqlParseContext context) throws PersistenceException {
        String sql = elementTable.initWhereSql(context);
        if (sql == null) {
            // A null element where is either no contribution, giving linkSql alone, or
            // undetermined, giving null.
            return elementTable.containsWhere(context) ? null : linkSql;
        }
        return linkSql + " and " + sql;
    }

    @Override
    protected boolean containsWhere(OqlParseContext context) {
        // Always true because linkSql is always present.
        return true;
    }
}
