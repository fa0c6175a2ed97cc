/*
 * Resolves a dotted name from a query to the table that owns it and a member chain relative to
 * that table, then turns it into SQL. The name can be an alias, an alias followed by a member
 * path, or a bare member. init must run first: it fixes parent, type and memberChain, and sets
 * collectionMap for collection and map members. After that, createTempSql yields a column list, a
 * single column or a correlated subquery. createSelectSql builds the select fields, optionally
 * keyed by link parameters so that the make phase includes only fields whose parameters are
 * present.
 */
package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.map.CollectionMap;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.EntityListMap;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IndexFullTextable;
import net.galnenia.thunwind.map.ManyToManyMap;
import net.galnenia.thunwind.map.MapMap;
import net.galnenia.thunwind.map.MemberMap;
import net.galnenia.thunwind.map.OneToManyMap;
import net.galnenia.thunwind.map.ToOneMap;
import net.galnenia.thunwind.map.ValueCollectionMap;
import net.galnenia.thunwind.map.ValueMemberMap;
import net.galnenia.thunwind.util.Field;

public class OqlName extends SimpleOqlExpression implements OqlCollection {

    /**
     * Name as written in the query, set by the public constructor or setName; init resolves it.
     */
    private String name;
    /**
     * Table the name resolved to; assigned only when a member lookup on that table succeeds.
     */
    private OqlTable parent;
    /**
     * Java type of the resolved member; when null, init stops before looking up any member map.
     */
    private Class<?> type;
    /**
     * Same as memberMap when the member type is a Collection or Map other than EnumSet; when it is
     * set, SQL generation produces a subquery instead of a column.
     */
    private MemberMap collectionMap;
    private MemberMap memberMap;
    /**
     * Path relative to parent; an empty string means the name refers to the table itself.
     */
    private String memberChain;
    /**
     * Optional prefix for generated column aliases; when null, aliases go through the dialect's
     * keyword wrapping instead.
     */
    private String sqlAlias;
    /**
     * Keys are member chains relative to this name. A null value means the member is always
     * selected; a list of parameter sets means it is selected only when the make context has those
     * parameters.
     */
    private Map<String, List<Set<String>>> linkParameters;
    /**
     * Select fields keyed by relative member chain; kept only when some link parameter list is
     * non-null, otherwise dropped in favour of fields.
     */
    private Map<String, Field> fieldMap;
    /**
     * Select fields in order; null when fieldMap decides at make time which fields apply.
     */
    private List<Field> fields;
    /**
     * Remembers the alias given to each member chain while link parameters are set, so repeated
     * lookups of one chain return the same alias.
     */
    private Map<String, String> sqlAliasMap;
    /**
     * Lower-cased aliases handed out so far; cleared at the end of createSelectSql so the next
     * build starts fresh.
     */
    private Set<String> sqlAliasSet;
    /**
     * Relative member paths, with all their ancestor prefixes, that must be loaded eagerly despite
     * a lazy mapping.
     */
    private Set<String> noLazys;

    public OqlName(String name) {
        this.name = name;
    }

    /**
     * Builds a name already bound to a table, chain and type without going through init, so name
     * and collectionMap stay unset.
     */
    OqlName(String memberChain, OqlTable parent, Class type) {
        this.memberChain = memberChain;
        this.parent = parent;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public Class getType() {
        return type;
    }

    public MemberMap getMemberMap() {
        return memberMap;
    }

    /**
     * Takes the text after the last dot and strips one pair of enclosing brackets, e.g.
     * "o.[OWNER_ID]" gives "OWNER_ID" and "owner" gives "owner".
     */
    public String getAliasName() {
        int index = name.lastIndexOf('.');
        String s = index >= 0 ? name.substring(index + 1) : name;
        if (s.charAt(0) == '[') {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }

    void setSqlAlias(String sqlAlias) {
        this.sqlAlias = sqlAlias;
    }

    public String getSqlAlias() {
        return sqlAlias;
    }

    public OqlTable getParent() {
        return parent;
    }

    public String getMemberChain() {
        return memberChain;
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        // A name that starts with a bracket is rejected before any lookup.
        if (name.startsWith("[")) {
            throw new QueryParseException("illegal symbol " + name, getRow(), getColumn());
        }
        // Keeps the first lookup failure so the final error can report why the name did not
        // resolve.
        PersistenceException ex0 = null;
        // With a dot, the part before it is tried as a table alias and the rest as the member
        // chain; for "o.owner.name" the alias is "o" and the chain is "owner.name".
        int index = name.indexOf(".");
        if (index >= 0) {
            String parentName = name.substring(0, index);
            OqlTable table = context.getAliasMap().get(parentName);
            if (table != null) {
                try {
                    getMemberType(table, name.substring(index + 1), context);
                } catch (PersistenceException ex) {
                    ex0 = ex;
                }
            }
        } else {
            // Without a dot, the whole name may be an alias, meaning the table itself with an
            // empty chain.
            OqlTable table = context.getAliasMap().get(name);
            if (table != null) {
                try {
                    getMemberType(table, "", context);
                } catch (PersistenceException ex) {
                    ex0 = ex;
                }
            }
        }
        // Not resolved through an alias: try the full name as a member chain on each table in
        // scope, nearest level first, skipping tables that can only be reached through an alias.
        if (parent == null) {
            for (Set<OqlTable> tables : context.getTablesStack()) {
                for (OqlTable table : tables) {
                    if (!(table instanceof AliasRequiredTable)) {
                        // A non-null parent here means an earlier table on this level already
                        // matched, so a second match makes the name ambiguous.
                        OqlTable parent0 = parent;
                        boolean b = false;
                        try {
                            getMemberType(table, name, context);
                            b = true;
                        } catch (PersistenceException ex) {
                            if (ex0 == null) {
                                ex0 = ex;
                            }
                        }
                        if (b && parent0 != null) {
                            throw new QueryParseException("column ambiguously defined:" + name, getRow(), getColumn());
                        }
                    }
                }
                // A match on one level hides the tables on outer levels.
                if (parent != null) {
                    break;
                }
            }
        }
        // Still unresolved: report the first recorded lookup error, or a generic access error when
        // none was raised.
        if (parent == null) {
            String message = null;
            if (ex0 != null) {
                message = ex0.getMessage();
                throw new QueryParseException(message, getRow(), getColumn(), ex0);
            } else if (StringUtils.isEmpty(message)) {
                message = "cannot access " + name;
                throw new QueryParseException(message, getRow(), getColumn());
            }
        }
        // A lookup may succeed with a null type; then there is no member map to find.
        if (type == null) {
            return;
        }
        // Splits the chain into the owning path and the last member, e.g. "owner.pets" into
        // "owner" and "pets", to find the member in the entity that declares it.
        index = memberChain.lastIndexOf('.');
        String parentChain;
        if (index > 0) {
            parentChain = memberChain.substring(0, index);
        } else {
            parentChain = "";
        }
        EntityMap entityMap = context.getManager().fetchEntityMap(parent.getMemberType(parentChain,
                context));
        if (entityMap != null) {
            memberMap = entityMap.getMember(index == 0 ? memberChain : memberChain.substring(index + 1));
            // Collection and Map members are marked as collections, except EnumSet, which is
            // treated as a plain value.
            if ((type != EnumSet.class) && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))) {
                collectionMap = memberMap;
            }
        }
    }

    /**
     * Joins the given chain to memberChain with a dot, dropping an empty side (e.g. "owner" and
     * "name" give "owner.name"), then asks the parent table for the type.
     */
    public Class getMemberType(String memberChain, OqlParseContext context) throws PersistenceException {
        return parent.getMemberType(this.memberChain.length() == 0 ? memberChain : (memberChain.length() == 0 ? this.memberChain : this.memberChain + "." + memberChain), context);
    }

    /**
     * Same prefixing as getMemberType, after which the parent table produces the column SQL.
     */
    public String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException {
        return parent.getMemberSql(this.memberChain.length() == 0 ? memberChain : this.memberChain + "." + memberChain, context);
    }

    /**
     * Builds a column alias for a relative chain: brackets and underscores are removed and dots
     * become underscores, so "owner.[ADDR_ID]" gives "owner_ADDRID". The result is prefixed with
     * sqlAlias and an underscore, or passed through the dialect's keyword wrapping when sqlAlias
     * is null. An empty chain returns sqlAlias itself.
     */
    public String getMemberSqlAlias(String memberChain, OqlParseContext context) throws PersistenceException {
        if ("".equals(memberChain)) {
            return sqlAlias;
        }
        String sqlAlias = null;
        if (sqlAliasSet == null) {
            sqlAliasSet = new HashSet<>();
        }
        // With link parameters set, a chain that already has an alias reuses it instead of
        // receiving a new suffixed one.
        if (linkParameters != null) {
            if (sqlAliasMap == null) {
                sqlAliasMap = new HashMap<>();
            }
            sqlAlias = sqlAliasMap.get(memberChain);
        }
        if (sqlAlias == null) {
            sqlAlias = memberChain.replaceAll("[\\[_\\]]", "").replaceAll("\\.", "_");
            if (sqlAlias.charAt(0) == '[') {
                sqlAlias = sqlAlias.substring(1, sqlAlias.length() - 1);
            }
            // append a numeric suffix until the alias is unique (case-insensitive)
            String sqlAlias0 = sqlAlias;
            for (int i = 1; sqlAliasSet.contains(sqlAlias.toLowerCase()); i++) {
                sqlAlias = sqlAlias0 + "_" + i;
            }
            sqlAliasSet.add(sqlAlias.toLowerCase());
            if (linkParameters != null) {
                sqlAliasMap.put(memberChain, sqlAlias);
            }
        }
        if (this.sqlAlias == null) {
            return context.getDialect().warpKeyWord(sqlAlias, context.getManager());
        }
        return this.sqlAlias + "_" + sqlAlias;
    }

    /**
     * Looks up the member on the table first; parent, type and memberChain are replaced only if
     * that does not throw, so a failed attempt leaves the name unresolved for the next candidate.
     */
    private void getMemberType(OqlTable table, String memberChain, OqlParseContext context) throws PersistenceException {
        Class type = table.getMemberType(memberChain, context);
        parent = table;
        this.type = type;
        this.memberChain = memberChain;
    }

    @Override
    public String createSql(OqlMakeContext context) {
        return tempSql;
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        if (collectionMap != null) {
            return createCollectionSql(context, false);
        }
        EntityMap<?> entityMap = type == null ? null : context.getManager().fetchEntityMap(type);
        if (entityMap == null) {
            return parent.getMemberSql(memberChain, context);
        } else {
            StringBuilder buffer = new StringBuilder();
            boolean first = true;
            for (String key : entityMap.getKeys()) {
                if (first) {
                    first = false;
                } else {
                    buffer.append(",");
                }
                buffer.append(parent.getMemberSql(memberChain.length() == 0 ? key : memberChain + "." + key, context));
            }
            return buffer.toString();
        }
    }

    /**
     * A non-entity value gives one field with its SQL and sqlAlias. An entity without link
     * parameters selects each to-one foreign key column, each value member that is not lazy and
     * each entity list column, and ignores other members. With link parameters only their chains
     * are selected, and the result is null if any chain carries parameter sets, leaving fieldMap
     * for the make-phase overload.
     */
    public List<Field> createSelectSql(OqlParseContext context) throws PersistenceException {
        EntityMap<?> entityMap = type == null ? null : context.getManager().fetchEntityMap(type);
        if (entityMap == null) {
            fields = Collections.singletonList(new Field(initSql(context), sqlAlias));
            return fields;
        }
        fields = new ArrayList<>();
        if (linkParameters == null) {
            for (MemberMap memberMap : entityMap.getMemberList()) {
                if (memberMap instanceof ToOneMap) {
                    initField(null, memberMap, context);
                } else if (memberMap instanceof ValueMemberMap) {
                    if (!isLazy(memberMap)) {
                        initField(null, memberMap, context);
                    }
                } else if (memberMap instanceof EntityListMap) {
                    initField(null, memberMap, context);
                }
            }
            sqlAliasSet = null;
            return fields;
        }
        fieldMap = new HashMap<>();
        fields = new ArrayList<>();
        for (Map.Entry<String, List<Set<String>>> entry : linkParameters.entrySet()) {
            // A single conditional entry switches from the fixed list to fieldMap; after this,
            // initMemberField stops adding to fields.
            if (entry.getValue() != null) {
                fields = null;
            }
            initMemberField(entry.getKey(), context);
        }
        // Every entry is unconditional, so the ordered list suffices and fieldMap is dropped.
        if (fields != null) {
            fieldMap = null;
        }
        sqlAliasSet = null;
        return fields;
    }

    @Override
    public String getAggregateFunctionSql(String functionName, boolean distinct, OqlParseContext context) throws PersistenceException {
        if ("count".equals(functionName)) {
            return tempSql = createCollectionSql(context, true);
        }
        throw new PersistenceException("function " + functionName + " cannot apply to " + BeanUtils.getClassName(getElementType()));
    }

    @Override
    public String getAggregateFunctionSql(String functionName, boolean distinct, OqlMakeContext context) {
        return tempSql;
    }

    /**
     * Builds a correlated subquery over the collection's storage, tied to the owning row through
     * the parent's key SQL. The owning entity is the one that declares the last member of the
     * chain. With forCount, the select list is count(*) instead of the element columns.
     */
    private String createCollectionSql(OqlParseContext context, boolean forCount) throws PersistenceException {
        int index = memberChain.lastIndexOf('.');
        String parentChain;
        if (index > 0) {
            parentChain = memberChain.substring(0, index);
        } else {
            parentChain = "";
        }
        PersistenceManager manager = context.getManager();
        EntityMap<?> parentEntityMap = manager.fetchEntityMap(parent.getMemberType(parentChain, context));
        StringBuilder buffer = new StringBuilder("select ");
        if (forCount) {
            buffer.append("count(*)");
        }
        if (collectionMap instanceof CollectionMap) {
            EntityMap<?> entityMap = manager.fetchEntityMap(((CollectionMap) collectionMap).getElementType());
            // One-to-many: selects the element keys from the element table and pairs the i-th
            // foreign key column with the parent's i-th key, joined by " and ". The parent needs
            // at least as many keys as there are columns.
            if (collectionMap instanceof OneToManyMap) {
                if (!forCount) {
                    boolean first = true;
                    for (ColumnMap keyField : entityMap.getKeyFields()) {
                        if (first) {
                            first = false;
                        } else {
                            buffer.append(",");
                        }
                        buffer.append(keyField.getColumn());
                    }
                }
                buffer.append(" from ").append(entityMap.getTable()).append(" where ");
                List<String> columns = ((OneToManyMap) collectionMap).getColumns();
                List<String> keys = parentEntityMap.getKeys();
                int n = columns.size();
                for (int i = 0; i < n; i++) {
                    if (i > 0) {
                        buffer.append(" and ");
                    }
                    String s = (parentChain.length() == 0 ? "" : parentChain + ".") + keys.get(i);
                    buffer.append(parent.getMemberSql(s, context)).append("=").append(columns.get(i));
                }
            } else if (collectionMap instanceof ManyToManyMap) {
                // Many-to-many: uses only the parent's first key and takes the middle table alias
                // from the context, giving "select <alias>.<reverse column> from <middle table>
                // <alias> where <parent key>=<alias>.<join column>".
                ManyToManyMap manyToManyMap = (ManyToManyMap) collectionMap;
                String s = (parentChain.length() == 0 ? "" : parentChain + ".") + parentEntityMap.getKeys().get(0);
                String parentKeySql = parent.getMemberSql(s, context);
                String middleAlias = context.getSqlAlias(manyToManyMap.getTable().toLowerCase());
                if (!forCount) {
                    buffer.append(middleAlias).append(".").append(manyToManyMap.getReverseJoinColumn());
                }
                buffer.append(" from ").append(manyToManyMap.getTable()).append(" ").append(middleAlias).append(" where ").
                        append(parentKeySql).append("=").append(middleAlias).append(".").append(manyToManyMap.getJoinColumn());
            } else if (collectionMap instanceof EntityListMap) {
                // Entity list: the link runs from a parent column, written as "[column]", to the
                // join column of the element table.
                EntityListMap entityListMap = (EntityListMap) collectionMap;
                String s = (parentChain.length() == 0 ? "" : parentChain + ".") + "[" + entityListMap.getColumn() + "]";
                if (!forCount) {
                    boolean first = true;
                    for (ColumnMap keyField : entityMap.getKeyFields()) {
                        if (first) {
                            first = false;
                        } else {
                            buffer.append(",");
                        }
                        buffer.append(keyField.getColumn());
                    }
                }
                buffer.append(" from ").append(entityMap.getTable()).append(" where ");
                buffer.append(parent.getMemberSql(s, context)).append("=").append(entityListMap.getJoinColumn());
            }
        } else if (collectionMap instanceof MapMap) {
            // Map: selects the constant 1 for each row of the map table that matches the parent's
            // first key.
            MapMap mapMap = (MapMap) collectionMap;
            String s = (parentChain.length() == 0 ? "" : parentChain + ".") + parentEntityMap.getKeys().get(0);
            String parentKeySql = parent.getMemberSql(s, context);
            if (!forCount) {
                buffer.append("1");
            }
            buffer.append(" from ").append(mapMap.getTable()).append(" where ").append(mapMap.getJoinColumn()).append("=").append(parentKeySql);
        } else if (collectionMap instanceof ValueCollectionMap) {
            // Value collection: selects the value column from the collection table rows that match
            // the parent's first key.
            ValueCollectionMap valueCollectionMap = (ValueCollectionMap) collectionMap;
            String s = (parentChain.length() == 0 ? "" : parentChain + ".") + parentEntityMap.getKeys().get(0);
            String parentKeySql = parent.getMemberSql(s, context);
            if (!forCount) {
                buffer.append(valueCollectionMap.getValueColumn());
            }
            buffer.append(" from ").append(valueCollectionMap.getTable()).append(" where ").append(valueCollectionMap.getJoinColumn()).append("=").append(parentKeySql);
        }
        return buffer.toString();
    }

    /**
     * Names properties as the private initLinkParameters does: a to-one member yields one
     * bracketed property per foreign key column, a value member its field name, and an entity list
     * its bracketed column. Each is prefixed with parentProperty when one is given.
     */
    private void initField(String parentProperty, MemberMap memberMap, OqlParseContext context) throws PersistenceException {
        if (memberMap instanceof ToOneMap) {
            List<String> columns = ((ToOneMap) memberMap).getColumns();
            for (String column : columns) {
                String property = parentProperty == null ? "[" + column + "]" : parentProperty + ".[" + column + "]";
                initMemberField(property, context);
            }
        } else {
            String property = null;
            if (memberMap instanceof ValueMemberMap) {
                property = memberMap.getField();
            } else if (memberMap instanceof EntityListMap) {
                property = "[" + ((EntityListMap) memberMap).getColumn() + "]";
            }
            if (parentProperty != null) {
                property = parentProperty + "." + property;
            }
            initMemberField(property, context);
        }
    }

    /**
     * The field's SQL uses the chain joined to memberChain, while its alias comes from the
     * relative chain; the field is then recorded in whichever of fieldMap and fields is active.
     */
    private void initMemberField(String memberChain, OqlParseContext context) throws PersistenceException {
        Field field = new Field(parent.getMemberSql(this.memberChain.length() == 0 ? memberChain : this.memberChain + "." + memberChain, context),
                getMemberSqlAlias(memberChain, context));
        if (fieldMap != null) {
            fieldMap.put(memberChain, field);
        }
        if (fields != null) {
            fields.add(field);
        }
    }

    /**
     * Make-phase half of field selection; the parse-phase createSelectSql must run first. With a
     * fixed list, all fields are appended. Otherwise each keyed field is added, in HashMap
     * iteration order, only if the context has the parameters linked to its chain; that entry may
     * be null.
     */
    public void createSelectSql(List<Field> fields, OqlMakeContext context) {
        if (this.fields == null) {
            Set<Map.Entry<String, Field>> entrySet = fieldMap.entrySet();
            for (Map.Entry<String, Field> entry : entrySet) {
                if (context.hasParameter(linkParameters.get(entry.getKey()))) {
                    fields.add(entry.getValue());
                }
            }
        } else {
            fields.addAll(this.fields);
        }
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        Map<String, List<Set<String>>> linkParameters = tableToParameters.get(parent);
        if (linkParameters == null) {
            tableToParameters.put(parent, linkParameters = new HashMap<>());
        }
        if (collectionMap != null) {
            int index = memberChain.lastIndexOf('.');
            String parentChain;
            if (index > 0) {
                parentChain = memberChain.substring(0, index);
            } else {
                parentChain = "";
            }
            EntityMap<?> entityMap = context.getManager().fetchEntityMap(parent.getMemberType(parentChain, context));
            // An entity list links through a parent column; other collections link through the
            // parent's keys.
            if (collectionMap instanceof EntityListMap) {
                linkParameters.put((parentChain.length() == 0 ? "" : parentChain + ".") + "[" + ((EntityListMap) collectionMap).getColumn() + "]", null);
            } else {
                for (String key : entityMap.getKeys()) {
                    linkParameters.put((parentChain.length() == 0 ? "" : parentChain + ".") + key, null);
                }
            }
        } else {
            EntityMap<?> entityMap = type == null ? null : context.getManager().fetchEntityMap(type);
            if (entityMap == null) {
                linkParameters.put(memberChain.length() == 0 ? "$" : memberChain, null);
            } else if (this.linkParameters == null) {
                for (MemberMap memberMap : entityMap.getMemberList()) {
                    if (memberMap instanceof ToOneMap) {
                        initLinkParameters(memberMap, linkParameters);
                    } else if (memberMap instanceof ValueMemberMap) {
                        if (!isLazy(memberMap)) {
                            initLinkParameters(memberMap, linkParameters);
                        }
                    } else if (memberMap instanceof EntityListMap) {
                        initLinkParameters(memberMap, linkParameters);
                    }
                }
            } else {
                // A null list marks the chain unconditional and overrides any sets, and an
                // existing null stays null; otherwise parameter sets are unioned without
                // duplicates. A new chain stores this name's own list object, so later merges into
                // that chain add to it.
                for (Map.Entry<String, List<Set<String>>> entry : this.linkParameters.entrySet()) {
                    String s = memberChain.length() == 0 ? entry.getKey() : memberChain + "." + entry.getKey();
                    List<Set<String>> parameters = entry.getValue();
                    if (parameters == null) {
                        linkParameters.put(s, null);
                    } else if (linkParameters.containsKey(s)) {
                        List<Set<String>> parameters2 = linkParameters.get(s);
                        if (parameters2 != null) {
                            for (Set<String> parameterSet : parameters) {
                                if (!parameters2.contains(parameterSet)) {
                                    parameters2.add(parameterSet);
                                }
                            }
                        }
                    } else {
                        linkParameters.put(s, parameters);
                    }
                }
            }
        }
    }

    /**
     * Registers one member as an unconditional chain, named as in initField but prefixed with
     * memberChain; a to-one member with column OWNER_ID under chain "pet" gives "pet.[OWNER_ID]".
     */
    private void initLinkParameters(MemberMap memberMap, Map<String, List<Set<String>>> linkParameters) throws PersistenceException {
        if (memberMap instanceof ToOneMap) {
            List<String> columns = ((ToOneMap) memberMap).getColumns();
            for (String column : columns) {
                String property = "[" + column + "]";
                linkParameters.put(memberChain.length() == 0 ? property : memberChain + "." + property, null);
            }
        } else {
            String property = null;
            if (memberMap instanceof ValueMemberMap) {
                property = memberMap.getField();
            } else if (memberMap instanceof EntityListMap) {
                property = "[" + ((EntityListMap) memberMap).getColumn() + "]";
            }
            linkParameters.put(memberChain.length() == 0 ? property : memberChain + "." + property, null);
        }
    }

    /**
     * Keys are taken as relative to memberChain, since select fields and link registration join
     * them to it.
     */
    public void setLinkParameters(Map<String, List<Set<String>>> linkParameters) {
        this.linkParameters = linkParameters;
    }

    /**
     * Expects a full path that begins with memberChain plus a dot, drops that prefix and stores
     * the remainder with every ancestor; chain "owner" and "owner.address.city" store
     * "address.city" and "address".
     */
    public void addNoLazy(String property) {
        if (noLazys == null) {
            noLazys = new HashSet<>();
        }
        property = memberChain.length() == 0 ? property : property.substring(memberChain.length() + 1);
        while (true) {
            noLazys.add(property);
            int index = property.lastIndexOf('.');
            if (index <= 0) {
                return;
            }
            property = property.substring(0, index);
        }
    }

    /**
     * A member is lazy only if it is mapped lazy and its field name was not forced eager; because
     * addNoLazy stores ancestors, an eager nested path also makes its top member eager.
     */
    public boolean isLazy(MemberMap memberMap) {
        return memberMap.isLazy() && (noLazys == null || !noLazys.contains(memberMap.getField()));
    }

    Set<String> getNoLazys() {
        return noLazys;
    }

    @Override
    public Class<?> getElementType() {
        return collectionMap instanceof CollectionMap ? ((CollectionMap) collectionMap).getElementType() : null;
    }

    @Override
    public ValueOqlExpression getFullTextJoinQuery(OqlFullTextSearchExpression fullTextSearchExpression) {
        if (parent == fullTextSearchExpression.getTable()) {
            String parentChain = fullTextSearchExpression.getParentChain();
            int index = memberChain.lastIndexOf('.');
            String parentChain1;
            if (index > 0) {
                parentChain1 = memberChain.substring(0, index);
            } else {
                parentChain1 = "";
            }
            if (parentChain1.equals(parentChain)) {
                String fieldName = memberChain.substring(index + 1);
                EntityMap<?> entityMap = fullTextSearchExpression.getEntityMap();
                MemberMap member = entityMap.getMember(fieldName);
                if ((member instanceof IndexFullTextable) && ((IndexFullTextable) member).isIndexFullText()) {
                    return this;
                }
            }
        }
        return null;
    }
}
