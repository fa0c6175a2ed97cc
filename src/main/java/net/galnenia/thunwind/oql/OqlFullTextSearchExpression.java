/*
 * Implements a full-text search condition over one or more members of a single entity, reached
 * from one table through an optional to-one chain. init checks the members and the text, and
 * createTempSql resolves the column and key SQL. createSql then either uses the dialect's
 * full-text SQL, when no engine is available, or asks the engine for matching keys and writes "key
 * in :arg". The engine query is built from fullTextQueryExpression, with optional orders and a
 * limit. The keys for a page are cached on the OqlMakeContext, so each call reads them from the
 * index only once.
 */
package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.fulltext.FullTextEngine;
import net.galnenia.thunwind.fulltext.FullTextOrder;
import net.galnenia.thunwind.fulltext.QueryExpression;
import net.galnenia.thunwind.fulltext.TextQuery;
import net.galnenia.thunwind.fulltext.TextQueryExpression;
import net.galnenia.thunwind.fulltext.TextQueryParser;
import net.galnenia.thunwind.fulltext.WordExpression;
import net.galnenia.thunwind.map.EntityMap;
import net.galnenia.thunwind.map.IndexFullTextable;
import net.galnenia.thunwind.map.MemberMap;

/**
 * contains(fields..., text) or match(fields..., text): a full-text search over members of one
 * entity. With a full-text engine the matching keys come from the index ("key in (...)"), and
 * conditions joined to it by "and" can be answered by the index too (fullTextQueryExpression);
 * without one the dialect's own full-text SQL is used. contains reads the text as a query ("a b"
 * both words, "a|b" either, "-a" not); match takes it as one word.
 */
public class OqlFullTextSearchExpression extends ValueOqlExpression {
    private final ValueOqlExpression[] names;
    private final ValueOqlExpression text;
    private final boolean match;
    private OqlTable table;
    private String parentChain;
    private EntityMap<?> entityMap;
    private String[] fields;
    private String[] columnSqls;
    private String keySql;
    private FullTextEngine engine;
    /**
     * Defaults to this search alone. getQuery also falls back to this when the field is set to
     * null.
     */
    private ValueOqlExpression fullTextQueryExpression = this;
    private List<FullTextOrder> orders;
    private OqlLimitExpression limit;

    public OqlFullTextSearchExpression(ValueOqlExpression[] names, ValueOqlExpression text, boolean match) {
        this.names = names;
        this.text = text;
        this.match = match;
    }

    public OqlTable getTable() {
        return table;
    }

    /**
     * The to-one chain from the table to the searched entity, "" for the table's own entity.
     */
    public String getParentChain() {
        return parentChain;
    }

    public EntityMap<?> getEntityMap() {
        return entityMap;
    }

    /**
     * The condition the index answers; this search alone unless others were joined to it.
     */
    public ValueOqlExpression getFullTextQueryExpression() {
        return fullTextQueryExpression;
    }

    public void setFullTextQueryExpression(ValueOqlExpression fullTextQueryExpression) {
        this.fullTextQueryExpression = fullTextQueryExpression;
    }

    public void setOrders(List<FullTextOrder> orders) {
        this.orders = orders;
    }

    /**
     * Set when the index applies the limit of the query.
     */
    public void setLimit(OqlLimitExpression limit) {
        this.limit = limit;
    }

    public OqlLimitExpression getLimit() {
        return limit;
    }

    @Override
    public Class<?> getType() {
        return boolean.class;
    }

    @Override
    public void init(OqlParseContext context) throws PersistenceException {
        try {
            // A PersistenceException here is read as "no engine". engine then stays null and
            // createSql takes the dialect path.
            engine = context.getManager().getFullTextIndexEngine();
        } catch (PersistenceException ex) {
            engine = null;
        }
        fields = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Every field argument must be a name; any other expression fails this cast.
            OqlName name = (OqlName) names[i];
            name.init(context);
            String memberChain = name.getMemberChain();
            // Splits "dept.manager.name" into the chain "dept.manager" and the member "name". A
            // name without a dot (index -1) gives the chain "" and keeps the whole name as the
            // member.
            int index = memberChain.lastIndexOf('.');
            String parentChain = index > 0 ? memberChain.substring(0, index) : "";
            // The first field fixes the table, the chain and the entity, and every later field
            // must share all three.
            if (i == 0) {
                table = name.getParent();
                this.parentChain = parentChain;
                Class<?> type = table.getMemberType(parentChain, context);
                entityMap = type == null ? null : context.getManager().fetchEntityMap(type);
                if (entityMap == null) {
                    throw new QueryParseException(name + " is not a member of an entity", name.getRow(), name.getColumn());
                }
            } else if (table != name.getParent() || !this.parentChain.equals(parentChain)) {
                throw new QueryParseException("fields of a full-text search must belong to one entity", name.getRow(), name.getColumn());
            }
            fields[i] = memberChain.substring(index + 1);
            MemberMap memberMap = entityMap.getMember(fields[i]);
            // The full-text index mark is required only when an engine is set; the dialect path
            // accepts any member.
            if (engine != null && !(memberMap instanceof IndexFullTextable && ((IndexFullTextable) memberMap).isIndexFullText())) {
                throw new QueryParseException(name + " is not indexed for full-text search", name.getRow(), name.getColumn());
            }
        }
        text.init(context);
        // The text must be constant (a literal or a parameter). When its type is known it must be
        // String; a null type passes.
        if (!text.isConst() || (text.getType() != null && text.getType() != String.class)) {
            throw new QueryParseException("the text of a full-text search must be a string or a parameter", text.getRow(), text.getColumn());
        }
    }

    private String getKeyChain() {
        // Only the first key member is used. For example, the chain "dept" with the key "id" gives
        // "dept.id", and an empty chain gives "id".
        String key = entityMap.getKeys().get(0);
        return parentChain.length() == 0 ? key : parentChain + "." + key;
    }

    @Override
    public void initLinkParameters(Map<OqlTable, Map<String, List<Set<String>>>> tableToParameters, OqlParseContext context) throws PersistenceException {
        for (ValueOqlExpression name : names) {
            name.initLinkParameters(tableToParameters, context);
        }
        text.initLinkParameters(tableToParameters, context);
        Map<String, List<Set<String>>> linkParameters = tableToParameters.get(table);
        if (linkParameters == null) {
            tableToParameters.put(table, linkParameters = new HashMap<>());
        }
        // The key chain is registered with a null parameter list, which hasParameter treats as
        // always satisfied.
        linkParameters.put(getKeyChain(), null);
    }

    @Override
    public OqlFullTextSearchExpression initFullTextSearchExpression() {
        // Offers itself as the index-backed search only when an engine exists.
        return engine == null ? null : this;
    }

    @Override
    public ValueOqlExpression getFullTextJoinQuery(OqlFullTextSearchExpression fullTextSearchExpression) {
        // A search can be joined into another's index query only when both address the same table
        // and the same chain.
        return fullTextSearchExpression.table == table && fullTextSearchExpression.parentChain.equals(parentChain) ? this : null;
    }

    private String getText(OqlMakeContext context) throws PersistenceException {
        Object value = text.getConstValue(context);
        // A null argument stays null; callers turn that into a condition that matches everything.
        return value == null ? null : DataConvert.toString(value);
    }

    private TextQueryExpression parseText(String value) throws PersistenceException {
        if (match) {
            // match takes the whole text as one word and skips the query syntax of contains.
            return new WordExpression(value);
        }
        try {
            return TextQueryParser.INSTANCE.parse(value);
        } catch (GrammarException ex) {
            throw new PersistenceException("error full-text query " + value + ":" + ex.getMessage(), ex);
        }
    }

    @Override
    public QueryExpression createFullTextQuery(OqlMakeContext context) throws PersistenceException {
        String value = getText(context);
        // With no text, TRUE is returned, so a missing optional text does not narrow the result.
        return value == null ? QueryExpression.TRUE : new TextQuery(fields, parseText(value));
    }

    private QueryExpression getQuery(OqlMakeContext context) throws PersistenceException {
        return (fullTextQueryExpression == null ? this : fullTextQueryExpression).createFullTextQuery(context);
    }

    /**
     * The number of entities the index finds.
     */
    public Long count(OqlMakeContext context) throws PersistenceException {
        try {
            // The engine is asked about the entity map's table. Failures other than
            // PersistenceException are wrapped, so callers only see PersistenceException.
            return engine.count(entityMap.getTable(), null, getQuery(context));
        } catch (PersistenceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException("full-text count failed:" + entityMap.getTable(), ex);
        }
    }

    /**
     * The keys of the page the context asks for, read from the index once per call.
     */
    public QueryResult<String> queryKeys(OqlMakeContext context) throws PersistenceException {
        QueryResult<String> keys = context.getFullTextKeys();
        if (keys == null) {
            // Page numbers below 1 are read as page 1. For example, pageNo 3 with pageSize 20 asks
            // for 20 keys starting at 40.
            int pageNo = Math.max(context.getPageNo(), 1);
            keys = query(context, (pageNo - 1) * context.getPageSize(), context.getPageSize());
            // Stored on the context, so later calls with the same context reuse these keys instead
            // of querying the index again.
            context.setFullTextKeys(keys);
        }
        return keys;
    }

    private QueryResult<String> query(OqlMakeContext context, int start, int count) throws PersistenceException {
        try {
            return engine.query(entityMap.getTable(), null, getQuery(context), orders, start, count);
        } catch (PersistenceException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PersistenceException("full-text query failed:" + entityMap.getTable(), ex);
        }
    }

    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException {
        columnSqls = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // The column SQL is kept for the dialect path in createSql.
            columnSqls[i] = names[i].initSql(context);
        }
        // The key SQL is needed by the engine path, which writes "key in :arg".
        keySql = table.getMemberSql(getKeyChain(), context);
        text.initSql(context);
        // Returning null leaves the condition's SQL to createSql, because it depends on the
        // argument values.
        return null;
    }

    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException {
        if (engine == null) {
            String value = getText(context);
            if (value == null) {
                // No text makes the condition always true.
                return "1=1";
            }
            String sql = context.getDialect().createFullTextSearchSql(columnSqls, parseText(value), value);
            if (sql == null) {
                throw new PersistenceException("full-text search is not supported by the dialect and no full-text engine is set");
            }
            return sql;
        }
        List<String> keys;
        // When this search drives the page, the cached page keys are used.
        if (context.getFullTextSearchExpression() == this) {
            keys = queryKeys(context).getRecords();
        } else if (limit != null) {
            // With a limit handed to the index, start and count are read as constants. A missing
            // start becomes 0, a missing count becomes -1 (the same value used below when there is
            // no limit), and the context records that the index applied the limit.
            ValueOqlExpression start = limit.getStart();
            Integer startValue = start == null ? null : DataConvert.convertType(Integer.class, start.getConstValue(context));
            Integer countValue = DataConvert.convertType(Integer.class, limit.getCount().getConstValue(context));
            keys = query(context, startValue == null ? 0 : startValue, countValue == null ? -1 : countValue).getRecords();
            context.setLimitByFullText(true);
        } else {
            keys = query(context, 0, -1).getRecords();
        }
        // Keys come back as strings and are converted to the first key field's type before
        // binding, for example "42" to an Integer when the key is an int.
        Class<?> keyType = entityMap.getKeyFields().get(0).getType();
        List<Object> values = new ArrayList<>(keys.size());
        for (String key : keys) {
            values.add(DataConvert.convertType(keyType, key));
        }
        // All keys are bound as one added argument, giving for example "t.id in :arg$1".
        return keySql + " in :" + context.addArg(values);
    }
}
