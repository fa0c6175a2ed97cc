/*
 * Maps an OQL range over one entity class onto its table and turns member chains into SQL column
 * references. Reading a chain through to-one members registers one Join per chain prefix, reused
 * by later reads; setNotNull marks chains whose joins become inner, and initMemberLinkParameters
 * stores which conditions hang on which parameters. When from and where SQL are built, isNeeded
 * drops joins touched only by conditions whose parameters are absent, and dialects without join
 * syntax get the join conditions in the where clause. Parse-time SQL exists only when no join's
 * need depends on the arguments.
 */
package net.galnenia.thunwind.oql;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.ComputeColumnMap;
import net.galnenia.thunwind.map.EntityListMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.ToOneMap;

/**
 * The table of an entity class. Member chains through to-one members ("dept.name") are read from
 * joined tables, an outer join each unless a "dept is not null" condition makes it inner; a join
 * used only by conditions on left-out optional parameters is left out too. "[column]" reads a
 * column directly; computed columns are their OQL built against this table as "this".
 */
public class OqlEntityClass extends OqlTable {
    /**
     * Null until init when the entity is given by name; init sets it from the resolved map.
     */
    private Class<?> entityClass;
    private final String name;
    private EntityMap<?> entityMap;
    /**
     * Keyed by chain path such as "dept" or "dept.manager"; insertion order puts a parent join
     * before the joins that use its alias, and that is the order of the from clause.
     */
    private final Map<String, Join> joins = new LinkedHashMap<>();
    private final Set<String> notNulls = new HashSet<>();
    /**
     * Stays null until initMemberLinkParameters, and while null every join counts as needed; keys
     * are member chains, and a null parameter list makes that chain's joins needed whatever the
     * arguments.
     */
    private Map<String, List<Set<String>>> linkParameters;
    /**
     * Computed column SQL, cached per path-qualified field name and created on first use.
     */
    private Map<String, String> computeSqls;

    /**
     * A to-one chain read through a join.
     */
    private static class Join {
        private final String chain;
        private final String parentAlias;
        private final ToOneMap toOneMap;
        /**
         * Alias of the joined table; parentAlias is the alias its foreign key columns are read
         * from.
         */
        private final String sqlAlias;

        private Join(String chain, String parentAlias, ToOneMap toOneMap, String sqlAlias) {
            this.chain = chain;
            this.parentAlias = parentAlias;
            this.toOneMap = toOneMap;
            this.sqlAlias = sqlAlias;
        }
    }

    /**
     * @param entityClass the class, or null to look name up in the parse context's package
     * @param aliasName   the alias in the OQL, may be null
     * @param name        the entity name as written, used when entityClass is null
     */
    public OqlEntityClass(Class<?> entityClass, String aliasName, String name) {
        this.entityClass = entityClass;
        this.aliasName = aliasName;
        this.name = name;
    }

    Class<?> getEntityClass() {
        return entityClass;
    }

    EntityMap<?> getEntityMap() {
        return entityMap;
    }

    @Override
    protected void init(OqlParseContext context, Set<String> aliasSet) throws PersistenceException {
        PersistenceManager manager = context.getManager();
        try {
            // A null class means lookup by the written name in the context's package; a failed
            // lookup is rethrown as a parse error carrying this table's position.
            entityMap = entityClass == null ? manager.getEntityMap(name, context.getPack()) : manager.getEntityMap(entityClass);
        } catch (PersistenceException ex) {
            throw new QueryParseException(ex.getMessage(), row, column, ex);
        }
        entityClass = entityMap.getType();
        super.init(context, aliasSet);
        // The alias comes from the OQL alias or, without one, the class's simple name, passed
        // through the context's getSqlAlias.
        sqlAlias = context.getSqlAlias(aliasName != null ? aliasName : entityClass.getSimpleName());
    }

    @Override
    public Class<?> getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {
        if (memberChain.length() == 0) {
            return entityClass;
        }
        String[] names = memberChain.split("\\.");
        EntityMap<?> map = entityMap;
        // No loop bound is needed because the last name always returns, e.g. "dept.name" steps
        // from the owner to dept's entity map and returns the type of name.
        for (int i = 0; ; i++) {
            String name = names[i];
            if (name.startsWith("[")) {
                // A raw "[column]" must end the chain; its type is the mapped column's type, or
                // null when no column member has that name.
                if (i < names.length - 1) {
                    throw new PersistenceException("column " + name + " may not have property");
                }
                ColumnMap columnMap = map.getMember(name.substring(1, name.length() - 1), ColumnMap.class);
                return columnMap == null ? null : columnMap.getType();
            }
            MemberMap memberMap = getMember(map, name);
            if (i == names.length - 1) {
                return memberMap.getType();
            }
            if (!(memberMap instanceof ToOneMap)) {
                throw new PersistenceException("property " + name + " in " + map.getType().getName() + " is not a to one map");
            }
            map = ((ToOneMap) memberMap).getRefEntity();
        }
    }

    private static MemberMap getMember(EntityMap<?> map, String name) throws PersistenceException {
        MemberMap memberMap = map.getMember(name);
        if (memberMap == null) {
            throw new PersistenceException("could not access property " + name + " in " + map.getType().getName());
        }
        return memberMap;
    }

    /**
     * The key columns for "", otherwise the column of the chain's last member in the table of its
     * owner. "dept.id" reads the foreign key column instead of joining dept.
     */
    @Override
    public String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException {
        if (memberChain.length() == 0) {
            // The empty chain means the entity itself: its key columns, comma separated, e.g.
            // "e.id", or "e.a,e.b" for a two-column key.
            StringBuilder buffer = new StringBuilder();
            for (ColumnMap keyField : entityMap.getKeyFields()) {
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(sqlAlias).append(".").append(keyField.getColumn());
            }
            return buffer.toString();
        }
        String[] names = memberChain.split("\\.");
        String alias = sqlAlias;
        EntityMap<?> map = entityMap;
        String path = "";
        int n = names.length;
        for (int i = 0; i < n - 1; i++) {
            MemberMap memberMap = getMember(map, names[i]);
            if (!(memberMap instanceof ToOneMap)) {
                throw new PersistenceException("property " + names[i] + " in " + map.getType().getName() + " is not a to one map");
            }
            ToOneMap toOneMap = (ToOneMap) memberMap;
            // At the second-to-last name, a key member of the referenced entity is read from this
            // side's foreign key column, so "dept.id" yields something like e.dept_id and
            // registers no join for dept.
            if (i == n - 2) {
                String column = getForeignKeyColumn(toOneMap, names[n - 1]);
                if (column != null) {
                    return alias + "." + column;
                }
            }
            // The path grows one name per step, "dept" then "dept.manager", and each step's join
            // supplies the alias for the next.
            path = path.length() == 0 ? names[i] : path + "." + names[i];
            Join join = getJoin(path, alias, toOneMap, context);
            alias = join.sqlAlias;
            map = toOneMap.getRefEntity();
        }
        String name = names[n - 1];
        if (name.startsWith("[")) {
            return alias + "." + name.substring(1, name.length() - 1);
        }
        MemberMap memberMap = getMember(map, name);
        if (memberMap instanceof ColumnMap) {
            return alias + "." + ((ColumnMap) memberMap).getColumn();
        } else if (memberMap instanceof ComputeColumnMap) {
            // A computed column is not a column reference but its parenthesised OQL expression,
            // built against the entity reached by path.
            return getComputeSql(path, (ComputeColumnMap) memberMap, map, context);
        } else if (memberMap instanceof ToOneMap) {
            StringBuilder buffer = new StringBuilder();
            for (String column : ((ToOneMap) memberMap).getColumns()) {
                if (buffer.length() > 0) {
                    buffer.append(",");
                }
                buffer.append(alias).append(".").append(column);
            }
            return buffer.toString();
        } else if (memberMap instanceof EntityListMap) {
            return alias + "." + ((EntityListMap) memberMap).getColumn();
        }
        throw new PersistenceException("property " + name + " in " + map.getType().getName() + " has no column");
    }

    /**
     * The foreign key column holding the referenced entity's key member name, or null.
     */
    private static String getForeignKeyColumn(ToOneMap toOneMap, String name) {
        // Relies on the to-one member's columns being listed in the same order as the referenced
        // entity's keys: the key's position picks the column.
        int index = toOneMap.getRefEntity().getKeys().indexOf(name);
        return index < 0 ? null : toOneMap.getColumns().get(index);
    }

    private Join getJoin(String path, String parentAlias, ToOneMap toOneMap, OqlParseContext context) throws PersistenceException {
        Join join = joins.get(path);
        // Each path gets exactly one Join, so reading "dept.name" and "dept.code" shares one
        // joined table; the alias comes from the last name, e.g. "manager" for "dept.manager".
        if (join == null) {
            int index = path.lastIndexOf('.');
            join = new Join(path, parentAlias, toOneMap, context.getSqlAlias(path.substring(index + 1)));
            joins.put(path, join);
        }
        return join;
    }

    /**
     * Creates the joins a member chain reads through, without failing on chains that need none.
     */
    private void initJoins(String memberChain, boolean whole, OqlParseContext context) throws PersistenceException {
        String[] names = memberChain.split("\\.");
        String alias = sqlAlias;
        EntityMap<?> map = entityMap;
        String path = "";
        // With whole false the last name is a property read and gets no join; with whole true
        // every name is a to-one member, as setNotNull ensures for not-null chains.
        int n = whole ? names.length : names.length - 1;
        for (int i = 0; i < n; i++) {
            MemberMap memberMap = map.getMember(names[i]);
            // Unlike getMemberSql, it stops silently on a missing or non-to-one member instead of
            // throwing.
            if (!(memberMap instanceof ToOneMap)) {
                return;
            }
            ToOneMap toOneMap = (ToOneMap) memberMap;
            // Mirrors the foreign key shortcut of getMemberSql, so chains like "dept.id" create no
            // join.
            if (!whole && i == n - 1 && getForeignKeyColumn(toOneMap, names[n]) != null) {
                return;
            }
            path = path.length() == 0 ? names[i] : path + "." + names[i];
            alias = getJoin(path, alias, toOneMap, context).sqlAlias;
            map = toOneMap.getRefEntity();
        }
    }

    private String getComputeSql(String path, ComputeColumnMap memberMap, EntityMap<?> map, OqlParseContext context) throws PersistenceException {
        // The cache key includes the path, so the same computed column reached through different
        // chains is built separately, each with its own aliases.
        String key = path.length() == 0 ? memberMap.getField() : path + "." + memberMap.getField();
        if (computeSqls == null) {
            computeSqls = new HashMap<>();
        }
        String sql = computeSqls.get(key);
        if (sql == null) {
            // The computed column's OQL is parsed in a fresh context whose table, named "this", is
            // an OqlNameTable over this table and path, with parameters not allowed.
            OqlParseContext context1 = new OqlParseContext(context.getManager(), new OqlNameTable(path, this, map.getType(), "this"), context.getPack());
            context1.setAllowParameter(false);
            String oql = memberMap.getOql();
            ValueOqlExpression expression;
            try {
                expression = (ValueOqlExpression) OqlParser.EXPRESSION.parse(oql, context1);
            } catch (GrammarException ex) {
                throw new QueryParseException(ex, oql);
            }
            expression.init(context1);
            // Brackets keep the expression whole when it sits inside a larger SQL expression.
            sql = "(" + expression.getValueSql(context1) + ")";
            computeSqls.put(key, sql);
        }
        return sql;
    }

    @Override
    public void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException {
        // From here on isNeeded consults this map instead of treating every join as needed.
        this.linkParameters = linkParameters;
        for (String memberChain : linkParameters.keySet()) {
            initJoins(memberChain, false, context);
        }
        // Not-null chains are joined through their last name as well, since every name in them is
        // a to-one member.
        for (String memberChain : notNulls) {
            initJoins(memberChain, true, context);
        }
    }

    /**
     * Accepts a chain of to-one members; its joins become inner joins.
     */
    @Override
    public boolean setNotNull(String property) {
        // The empty chain is the entity itself and is accepted without recording anything.
        if (property.length() == 0) {
            return true;
        }
        EntityMap<?> map = entityMap;
        for (String name : property.split("\\.")) {
            MemberMap memberMap = map.getMember(name);
            // Any member that is not to-one rejects the whole chain and nothing is recorded, e.g.
            // "dept.name" when name is a column.
            if (!(memberMap instanceof ToOneMap)) {
                return false;
            }
            map = ((ToOneMap) memberMap).getRefEntity();
        }
        notNulls.add(property);
        return true;
    }

    private boolean isNotNull(String chain) {
        for (String notNull : notNulls) {
            // A chain counts as not null if it or a longer marked chain through it is marked, so
            // marking "dept.manager" also makes the "dept" join inner; the added dot keeps "dep"
            // from matching "dept".
            if (notNull.equals(chain) || notNull.startsWith(chain + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the join is needed: true, false, or null at parse time when it depends on the
     * arguments (context null).
     */
    private Boolean isNeeded(Join join, OqlMakeContext context) {
        // Before link parameters are set, and for not-null chains, the join is always kept.
        if (linkParameters == null || isNotNull(join.chain)) {
            return true;
        }
        boolean mentioned = false;
        for (Map.Entry<String, List<Set<String>>> entry : linkParameters.entrySet()) {
            String key = entry.getKey();
            // Only entries for this chain or chains below it count; a null parameter list, or one
            // the context has a parameter for, keeps the join.
            if (key.equals(join.chain) || key.startsWith(join.chain + ".")) {
                mentioned = true;
                if (entry.getValue() == null || (context != null && context.hasParameter(entry.getValue()))) {
                    return true;
                }
            }
        }
        // A join that no entry mentions is kept.
        if (!mentioned) {
            return true;
        }
        // Mentioned only by entries whose parameters are absent: dropped at make time,
        // undetermined (null) at parse time.
        return context == null ? null : false;
    }

    private String getJoinCondition(Join join) {
        List<ColumnMap> keys = join.toOneMap.getRefEntity().getKeyFields();
        List<String> columns = join.toOneMap.getColumns();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                buffer.append(" and ");
            }
            // Pairs foreign key column i with referenced key column i, e.g. "e.dept_id=d.id";
            // composite keys are joined with " and ".
            buffer.append(join.parentAlias).append(".").append(columns.get(i)).append("=").append(join.sqlAlias).append(".").append(keys.get(i).getColumn());
        }
        return buffer.toString();
    }

    private String createFromSql(OqlMakeContext context, Dialect dialect) {
        StringBuilder buffer = new StringBuilder(entityMap.getTable()).append(" ").append(sqlAlias);
        boolean joinSupported = dialect.isSupportJoin();
        for (Join join : joins.values()) {
            // Boolean.TRUE.equals skips both unneeded and undetermined joins; undetermined ones
            // cannot reach here at parse time, because the temp methods call this only when
            // isCertain holds.
            if (Boolean.TRUE.equals(isNeeded(join, context))) {
                String table = join.toOneMap.getRefEntity().getTable();
                if (joinSupported) {
                    // Inner join for not-null chains, left join otherwise, so rows with a null
                    // reference are kept unless a condition forbids them.
                    buffer.append(isNotNull(join.chain) ? " join " : " left join ").append(table).append(" ").append(join.sqlAlias)
                            .append(" on ").append(getJoinCondition(join));
                } else {
                    // Without join syntax the table is listed after a comma and its condition goes
                    // to createWhereSql.
                    buffer.append(",").append(table).append(" ").append(join.sqlAlias);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Join conditions for a dialect without join syntax.
     */
    private String createWhereSql(OqlMakeContext context, Dialect dialect) throws PersistenceException {
        if (dialect.isSupportJoin()) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        for (Join join : joins.values()) {
            if (Boolean.TRUE.equals(isNeeded(join, context))) {
                List<ColumnMap> keys = join.toOneMap.getRefEntity().getKeyFields();
                List<String> columns = join.toOneMap.getColumns();
                for (int i = 0; i < columns.size(); i++) {
                    if (buffer.length() > 0) {
                        buffer.append(" and ");
                    }
                    String left = join.parentAlias + "." + columns.get(i);
                    String right = join.sqlAlias + "." + keys.get(i).getColumn();
                    // Nullable chains use the dialect's outer join comparison; not-null chains use
                    // a plain equality.
                    buffer.append(isNotNull(join.chain) ? left + "=" + right : dialect.createOuterJoinSql(left, right, "=", 1));
                }
            }
        }
        return buffer.length() == 0 ? null : buffer.toString();
    }

    private boolean isCertain() {
        for (Join join : joins.values()) {
            // Checked with a null context, so any join whose need depends on the arguments makes
            // this false.
            if (isNeeded(join, null) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String createFromSql(OqlMakeContext context) throws PersistenceException {
        return createFromSql(context, context.getDialect());
    }

    @Override
    protected String createWhereSql(OqlMakeContext context) throws PersistenceException {
        return createWhereSql(context, context.getDialect());
    }

    @Override
    protected String createTempFromSql(OqlParseContext context) throws PersistenceException {
        // Null means the from clause cannot be fixed at parse time because it differs with the
        // arguments.
        return isCertain() ? createFromSql(null, context.getDialect()) : null;
    }

    @Override
    protected String createTempWhereSql(OqlParseContext context) throws PersistenceException {
        return isCertain() ? createWhereSql(null, context.getDialect()) : null;
    }

    @Override
    protected boolean containsWhere(OqlParseContext context) {
        // True whenever joins exist on a dialect without join syntax, even if those joins could
        // later be dropped.
        return !joins.isEmpty() && !context.getDialect().isSupportJoin();
    }
}
