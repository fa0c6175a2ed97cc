/*
 * Models one parsed object-query select statement and renders it as SQL. The grammar productions
 * assemble the select list and attach the clauses, rejecting group and order expressions of
 * non-basic types. init then resolves aliases, select items, bracketed eager-load markers,
 * absorbed not-null tests and link parameters, and decides whether a full-text index can answer
 * the query. createTempSql and the parse-time aggregate and predicate methods cache fragments that
 * need no parameter values in fields such as selectSql, fromSql and limitEndSql, leaving a field
 * null when its text can only be built later. The make-time methods reuse each cached fragment
 * that is present and build the rest from the OqlMakeContext, so init has to run before any of
 * them, because they read selectItems and the other state it sets.
 */
package net.galnenia.thunwind.oql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.grammar.Production;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.QueryParseException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.fulltext.FullTextOrder;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.map.IndexFullTextable;
import net.galnenia.thunwind.oql.function.AggregateFunctionGenerator;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.Order;
import net.galnenia.thunwind.util.OrderType;
import net.galnenia.thunwind.util.Predicate;
import net.galnenia.thunwind.util.SelectSqlStruct;

public class SelectOqlQueryExpression extends OqlQueryExpression
{
    /**
     * True when the grammar matched the optional distinct token; it adds distinct to rendered
     * selects and is combined with the caller's distinct flag in aggregate SQL without group by.
     */
    private boolean distinct;
    /**
     * Select expressions in source order; init unwraps alias expressions in place and removes
     * bracketed names, so after init its indexes line up with selectItems.
     */
    private List<ValueOqlExpression> selects;
    /**
     * From items; with() inserts an entity source at index 0, and each item contributes both its
     * from text and an optional join condition that is ANDed into the where clause.
     */
    private List<OqlSelectable> froms;
    /**
     * Where condition; init may replace it with a smaller tree or null once initNotNulls moves
     * not-null tests on entity members into their tables.
     */
    private ValueOqlExpression where;
    private List<ValueOqlExpression> groups;
    /**
     * Having condition, initialized in init together with the group expressions.
     */
    private ValueOqlExpression having;
    /**
     * Order items; init sets this to null for a sub query that has no limit, so no order by is
     * rendered there.
     */
    private List<OqlOrderItemExpression> orders;
    /**
     * Limit clause; its start may be null, while getCount() is read without a null check wherever
     * a limit exists.
     */
    private OqlLimitExpression limit;

    /**
     * Stays true until setNoSubQuery marks the outermost query; it decides whether ordering
     * survives without a limit, whether bracketed names are allowed, whether init sets up link
     * parameters, and which flag is passed to the dialect's limit SQL.
     */
    private boolean subQuery = true;

    public boolean isDistinct(){ return distinct; }
    public List<ValueOqlExpression> getSelects(){ return selects; }
    public List<OqlSelectable> getFroms(){ return froms; }
    public ValueOqlExpression getWhere(){ return where; }
    public List<ValueOqlExpression> getGroups(){ return groups; }
    public ValueOqlExpression getHaving(){ return having; }
    public List<OqlOrderItemExpression> getOrders(){ return orders; }
    public OqlLimitExpression getLimit(){ return limit; }

    /**
     * Right-recursive rule for the select list: the tail is reduced first, so each earlier item is
     * inserted at the front. For "a, b, c" the chain yields [c], then [b, c], then [a, b, c],
     * which keeps source order.
     */
    @Production(left="<select>",rights={"<select item>","<select chain>"})
    public static SelectOqlQueryExpression createSelectList(ValueOqlExpression item,SelectOqlQueryExpression selectList)
    {
        // A null list marks the end of the chain, so the innermost reduction creates the query
        // object that later receives the clauses in create.
        if(selectList==null){ selectList=new SelectOqlQueryExpression(); selectList.selects=new ArrayList<>(); }
        selectList.selects.add(0,item);
        return selectList;
    }
    /**
     * The comma-prefixed tail shares the same insertion logic; the literal comma has no parameter
     * of its own.
     */
    @Production(left="<select chain>",rights={"\0,","<select item>","<select chain>"})
    public static SelectOqlQueryExpression createSelectChain(ValueOqlExpression item,SelectOqlQueryExpression selectList)
    {
        return createSelectList(item,selectList);
    }

    /**
     * Rule for a full select statement; literal keywords have no parameters, and each optional
     * clause arrives as null when absent. It fills the query built by the select-list rules and
     * checks the type of every group and order expression.
     */
    @Production(left="<select query>",rights={"\0select","<distinct>","<select>","\0from","<from>","<where>","<group>","<having>","<order>","<limit>"})
    public static SelectOqlQueryExpression create(Object distinct,SelectOqlQueryExpression query,OqlSelectableList from,ValueOqlExpression where,OqlExpressionList groupList,ValueOqlExpression having,OqlOrderExpression orderList,OqlLimitExpression limit)
        throws GrammarException
    {
            // A null select list still yields a query object here rather than failing.
            if(query==null){ query=new SelectOqlQueryExpression(); }
            // Any non-null value means the distinct token matched; its content is not used.
            query.distinct=distinct!=null;
            // The from clause is required by the rule, so from is read without a null check.
            query.froms=from.getList();
            query.where=where;
            if(groupList!=null){
                query.groups=groupList.getExpressions();
                for(ValueOqlExpression groupItem:query.getGroups()){
                    Class type=groupItem.getType();
                    // A null type is accepted because it is not known yet; base types and
                    // AdvancedEnum subclasses pass, and any other class raises a GrammarException
                    // at the expression's row and column.
                    if(type!=null&&!DataConvert.isBaseType(type)&&!AdvancedEnum.class.isAssignableFrom(type)){
                        throw new GrammarException("type of expression in group by clause may not be "+ BeanUtils.getClassName(type),groupItem.getRow(),groupItem.getColumn());
                    }
                }
            }
            query.having=having;
            // Order items get the same type rule as group items, checked on the wrapped
            // expression.
            if(orderList!=null){
                query.orders=orderList.getOrders();
                for(OqlOrderItemExpression orderItem:query.orders){
                    Class type=orderItem.getExpression().getType();
                    if(type!=null&&!DataConvert.isBaseType(type)&&!AdvancedEnum.class.isAssignableFrom(type)){
                        throw new GrammarException("type of expression in order by clause may not be "+ BeanUtils.getClassName(type),orderItem.getExpression().getRow(),orderItem.getExpression().getColumn());
                    }
                }
            }
            query.limit=limit;

            return query;
    }

    /**
     * One select item yields its own type as the element type, and two or more yield Object[]
     * rows. selectItems is built in init, so this needs init first.
     */
    @Override
    public Class getElementType()
    {
        if(selectItems.size()==1){ return selectItems.get(0).getType(); }
        return Object[].class;
    }

    /**
     * Resolved select items, parallel to selects after init, holding alias names, types and SQL
     * aliases.
     */
    private List<OqlSelectItem> selectItems;
    /**
     * Cached select list text. createTempSql sets it only for a fully parameter-free query without
     * a limit, and the parse-time aggregate and predicate methods set it to the first item's SQL.
     * Null means it is built at make time.
     */
    private String selectSql;
    /**
     * Cached comma-joined from text; null when some from item needs parameter values.
     */
    private String fromSql;
    /**
     * Join conditions gathered from the from items and ANDed together; null when there are none or
     * they could not be built at parse time.
     */
    private String joinWhereSql;
    /**
     * Group by and order by text are cached only when createTempSql renders the whole query
     * without a limit.
     */
    private String groupSql;
    private String orderSql;
    /**
     * Cached select fields; any item that could not be rendered makes the whole list null.
     */
    private List<Field> selectSqls;
    private List<String> groupSqls;
    private List<Order> orderSqls;
    /**
     * Precomputed end row of the limit window, either start plus count or the count alone when
     * there is no start; null when it could not be worked out at parse time.
     */
    private String limitEndSql;

    /**
     * The table set this query pushed in init; initNotNulls only absorbs conditions on these
     * tables, and initLinkParameters hands each of them its own parameters.
     */
    private Set<OqlTable> tables;
    /**
     * One entry per select item, filled by initMemberLinkParameters. A null entry means the item
     * is built regardless of parameters, an empty list leaves it out of the cached select list,
     * and a non-empty list defers it to make time.
     */
    private List<List<Set<String>>> selectLinkParameters;

    /**
     * Renders the final SQL for the given parameter values. With a limit it builds a
     * SelectSqlStruct and lets the dialect wrap it. Otherwise it may answer a count from the
     * full-text index, or it assembles select, from, where, group by, having and order by text,
     * reusing each cached fragment that is not null.
     */
    @Override
    protected String createSql(OqlMakeContext context) throws PersistenceException
    {
        if(limit!=null){
            // The caller's limit-by-full-text flag is saved and cleared, so the value read after
            // getSelectSqlStruct reflects only the building of this struct; it is restored before
            // returning.
            boolean limitByFullText=context.isLimitByFullText();
            context.setLimitByFullText(false);
            SelectSqlStruct struct=getSelectSqlStruct(context);
            String sql;
            // When a full-text search is attached and the flag came back set, the struct's own SQL
            // is used and no dialect limit is added.
            if(fullTextSearchExpression!=null&&context.isLimitByFullText()){
                sql=struct.getSql();
            }else{
                String limitStartSql=limit.getStart()==null? null : limit.getStart().getValueSql(context);
                try{
                    // A constant start below 1 means no offset and becomes null. A null or
                    // non-numeric start makes parseInt throw NumberFormatException, which leaves
                    // the text unchanged.
                    if(Integer.parseInt(limitStartSql)<1) limitStartSql=null;
                }catch(NumberFormatException e){}
                String limitCountSql=limit.getCount().getValueSql(context);
                // The end row comes from the cached limitEndSql if there is one; otherwise it is
                // the count alone, or start+(count), so start "10" and count "20" give "10+(20)".
                sql=context.getDialect().createLimitSql(struct,limitStartSql,limitCountSql,limitEndSql!=null? limitEndSql : (limitStartSql==null? limitCountSql : limitStartSql+"+("+limitCountSql+")"),subQuery);
            }
            context.setLimitByFullText(limitByFullText);
            // The struct's fields are reported to the context as the columns of the result.
            context.setFields(struct.getSelects());
            return sql;
        }
        // For a single-item select that the full-text index can count, a non-negative count is
        // returned as a literal value SQL and the database query is skipped; a null or negative
        // count falls through to the normal SQL.
        if(fullTextSearchExpression!=null&&selects.size()==1){
            if(canCountWithFullText()){
                Long count=fullTextSearchExpression.count(context);
                if(count!=null&&count>=0){
                    return context.getDialect().getValueSql(count.toString());
                }
            }
        }

        StringBuilder buffer=new StringBuilder();
        buffer.append("select ");
        if(distinct){ buffer.append("distinct "); }
        // The local list starts from the cache and is rebuilt only when no select text was cached.
        // context.hasParameter then decides per call whether each item is kept, given its link
        // parameters.
        List<Field> selectSqls=this.selectSqls;
        if(selectSql==null){
            int n=selects.size();
            selectSqls=new ArrayList<>();
            for(int i=0;i<n;i++){
                List<Set<String>> parameterList=selectLinkParameters==null? null : selectLinkParameters.get(i);
                if(!context.hasParameter(parameterList)) continue;
                ValueOqlExpression expression=selects.get(i);
                // A name appends its own fields to the list, possibly more than one; any other
                // expression adds one field under its select item's SQL alias.
                if(expression instanceof OqlName){
                    ((OqlName)expression).createSelectSql(selectSqls,context);
                }else{
                    selectSqls.add(new Field(expression.getValueSql(context),selectItems.get(i).getSqlAlias()));
                }
            }
            // When every item was left out, a constant column aliased f keeps the select clause
            // valid.
            if(selectSqls.size()==0){
                buffer.append("1 as f");
            }else{
                StringUtils.concat(selectSqls,",",buffer);
            }
        }else{
            buffer.append(selectSql);
        }
        buffer.append(" from ");
        // Join conditions come from the cache or are collected while the from items are rendered,
        // so each item's condition is gathered in the same pass as its from text.
        String joinWhereSql=this.joinWhereSql;
        if(fromSql==null){
            boolean first=true;
            StringBuilder joinWhereSqlBuffer=null;
            for(OqlSelectable selectable:froms){
                if(first){ first=false; }
                else{ buffer.append(","); }
                buffer.append(selectable.getFromSql(context));
        
                String where=selectable.getWhereSql(context);
                if(where!=null){
                    if(joinWhereSqlBuffer==null){
                        joinWhereSqlBuffer=new StringBuilder(where);
                    }else{
                        joinWhereSqlBuffer.append(" and ").append(where);
                    }
                }
            }
            if(joinWhereSqlBuffer!=null){ joinWhereSql=joinWhereSqlBuffer.toString(); }
        }else{
            buffer.append(fromSql);
        }
        // Join conditions and the where clause are merged by linkWhereSql, which also folds a
        // literal true or false; a null result omits the where keyword.
        String whereSql=linkWhereSql(joinWhereSql,where==null? null : where.getSql(context),context.getDialect());
        if(whereSql!=null){ buffer.append(" where ").append(whereSql); }

        if(groups!=null){
            buffer.append(" group by ");
            if(groupSql==null){
                boolean first=true;
                for(ValueOqlExpression expression:groups){
                    if(first){ first=false; }
                    else{ buffer.append(","); }
                    buffer.append(expression.getValueSql(context));
                }
            }else{
                buffer.append(groupSql);
            }
        }
        if(having!=null){ buffer.append(" having ").append(having.getSql(context)); }
        if(orders!=null){
            buffer.append(" order by ");
            if(orderSql==null){
                boolean first=true;
                for(OqlOrderItemExpression expression:orders){
                    if(first){ first=false; }
                    else{ buffer.append(","); }
                    buffer.append(expression.getExpression().getSql(context));
                    // Only descending order is written out; any other order type relies on the SQL
                    // default of ascending.
                    if(expression.getOrderType()==OrderType.desc){
                        buffer.append(" ").append("desc");
                    }
                }
            }else{
                buffer.append(orderSql);
            }
        }

        // The fields built above are reported, or the cached ones from createTempSql when the
        // select list was cached.
        context.setFields(selectSqls);

        return buffer.toString();
    }

    /**
     * Set by init only when the full-text index can answer the whole query, including its
     * ordering; while it is null, the full-text shortcuts in this class are skipped.
     */
    private OqlFullTextSearchExpression fullTextSearchExpression;

    /**
     * Builds the structured form of the query that a dialect turns into limit SQL. It follows the
     * rules of createSql but keeps each clause separate, checks the select cache through
     * selectSqls, and falls back to a constant 1 aliased f when no item is kept.
     */
    @Override
    protected SelectSqlStruct createSelectSqlStruct(OqlMakeContext context) throws PersistenceException
    {
        SelectSqlStruct struct=new SelectSqlStruct();

        struct.setDistinct(distinct);

        List<Field> selectSqls=this.selectSqls;
        if(selectSqls==null){
            selectSqls=new ArrayList<>();
            int n=selects.size();
            for(int i=0;i<n;i++){
                List<Set<String>> parameterList=selectLinkParameters==null? null : selectLinkParameters.get(i);
                if(!context.hasParameter(parameterList)) continue;
                ValueOqlExpression expression=selects.get(i);
                if(expression instanceof OqlName){
                    ((OqlName)expression).createSelectSql(selectSqls,context);
                }else{
                    selectSqls.add(new Field(expression.getValueSql(context),selectItems.get(i).getSqlAlias()));
                }
            }
            if(selectSqls.size()==0){
                selectSqls.add(new Field("1","f"));
            }
        }
        struct.setSelects(selectSqls);

        String fromSql=this.fromSql;
        String joinWhereSql=this.joinWhereSql;
        // Without cached from text, the from items are rendered and their join conditions ANDed in
        // a single pass.
        if(fromSql==null){
            StringBuilder buffer=new StringBuilder();
            boolean first=true;
            StringBuilder joinWhereSqlBuffer=null;
            for(OqlSelectable selectable:froms){
                if(first){ first=false; }
                else{ buffer.append(","); }
                buffer.append(selectable.getFromSql(context));

                String where=selectable.getWhereSql(context);
                if(where!=null){
                    if(joinWhereSqlBuffer==null){
                        joinWhereSqlBuffer=new StringBuilder(where);
                    }else{
                        joinWhereSqlBuffer.append(" and ").append(where);
                    }
                }
            }
            if(joinWhereSqlBuffer!=null){ joinWhereSql=joinWhereSqlBuffer.toString(); }
            fromSql=buffer.toString();
        }
        struct.setFrom(fromSql);

        struct.setWhere(linkWhereSql(joinWhereSql,where==null? null : where.getSql(context),context.getDialect()));

        if(groups!=null){
            List<String> groupSqls=this.groupSqls;
            if(groupSqls==null){
                groupSqls=new ArrayList<>(groups.size());
                for(ValueOqlExpression expression:groups){
                    groupSqls.add(expression.getValueSql(context));
                }
            }
            struct.setGroups(groupSqls);
        }

        if(having!=null){ struct.setHaving(having.getSql(context)); }

        // Each order keeps its order type in an Order rather than as a desc suffix, and the struct
        // carries it to the dialect.
        if(orders!=null){
            List<Order> orderSqls=this.orderSqls;
            if(orderSqls==null){
                orderSqls=new ArrayList<>(orders.size());
                for(OqlOrderItemExpression expression:orders){
                    orderSqls.add(new Order(expression.getExpression().getValueSql(context),expression.getOrderType()));
                }
            }
            struct.setOrders(orderSqls);
        }

        return struct;
    }

    /**
     * Builds a query directly from a select list, sources and condition, leaving group, having,
     * order and limit unset and subQuery true.
     */
    public SelectOqlQueryExpression(List<ValueOqlExpression> selects,List<OqlSelectable> froms,ValueOqlExpression where){ this.selects=selects; this.froms=froms; this.where=where; }

    public SelectOqlQueryExpression(){
    }

    /**
     * Resolves names and types inside a fresh alias scope. From items go first, so that select
     * items, where, group, having, order and limit can refer to their aliases; then the scope is
     * restored. Afterwards the outermost query sets up link parameters, and the full-text search
     * is chosen if the query fits.
     */
    @Override
    public void init(OqlParseContext context) throws PersistenceException
    {
        // A sub query without a limit loses its ordering; with a limit the order decides which
        // rows are taken, so it is kept.
        if(subQuery&&limit==null){ orders=null; }

        // The outer alias map is saved and a copy installed, so outer aliases stay visible here
        // while aliases defined here do not leak out. The saved map and the table stack are
        // restored together further down.
        Map<String,OqlTable> aliasMap=context.getAliasMap();
        context.pushTables(new HashSet<>());
        if(aliasMap==null){
            context.setAliasMap(new HashMap<>());
        }else{
            context.setAliasMap(new HashMap<>(aliasMap));
        }

            // Each from item resolves itself against the context and registers its alias in
            // aliasSet.
            Set<String> aliasSet=new HashSet<>();
            for(OqlSelectable selectable:froms){
                selectable.init(context,aliasSet);
            }

            selectItems=new ArrayList<>(selects.size());
            // The same set is cleared and reused for result aliases, which are checked separately
            // from the from aliases; sqlAliasSet keeps the generated SQL aliases distinct.
            aliasSet.clear();
            Set<String> sqlAliasSet=new HashSet<>();

            int n=selects.size();
            for(int i=0;i<n;i++){
                ValueOqlExpression expression=selects.get(i);
                boolean toResult=true;

                String aliasName=null;
                String sqlAlias;
                if(expression instanceof OqlAliasExpression){
                    aliasName=((OqlAliasExpression)expression).getAliasName();
                    // A repeated alias name is a parse error at the item's position.
                    if(aliasSet.contains(aliasName)){ throw new QueryParseException("alias "+aliasName+" is alreadly used",expression.getRow(),expression.getColumn()); }
                    aliasSet.add(aliasName);
                    // The SQL alias drops underscores, so "first_name" becomes "firstname"; the
                    // alias wrapper is then replaced by its inner expression in selects.
                    sqlAlias=aliasName.replaceAll("_","");
                    expression=((OqlAliasExpression)expression).getExpression();
                    selects.set(i,expression);
                }else
                if(expression instanceof OqlName){
                    String s=expression.toString();
                    if(s.startsWith("[")){
                        // a bracketed name is not a result column; it only marks a member of an earlier item to load eagerly
                        if(subQuery){ throw new QueryParseException(s+" may not be used in sub query",expression.getRow(),expression.getColumn()); }
                        // A bracketed first item has no earlier item to attach to, so it is
                        // rejected; otherwise the brackets are stripped before the name is
                        // initialized.
                        if(i==0){ throw new QueryParseException("first item in select clause may not have square brackets:"+s,expression.getRow(),expression.getColumn()); }
                        ((OqlName)expression).setName(s.substring(1,s.length()-1));
                        // A bracketed name gets no SQL alias and no result column.
                        sqlAlias=null;
                        toResult=false;
                    }else{
                        // A plain name uses its own alias name, under the same duplicate check.
                        aliasName=((OqlName)expression).getAliasName();
                        if(aliasSet.contains(aliasName)){ throw new QueryParseException("alias "+aliasName+" is alreadly used",expression.getRow(),expression.getColumn()); }
                        aliasSet.add(aliasName);
                        sqlAlias=((OqlName)expression).getAliasName().replaceAll("_","");
                    }
                }else{
                    // Any other expression starts from the alias f and is numbered below if that
                    // alias is taken.
                    sqlAlias="f";
                }

                if(sqlAlias!=null){
                    // A keyword alias gets a trailing underscore, then a numeric suffix is added
                    // until the alias is unused, so three computed items get f, f_1 and f_2.
                    if(context.getDialect().isKeyWord(sqlAlias,context.getManager())){ sqlAlias+="_"; }
                    String sqlAlias0=sqlAlias;
                    for(int j=1;sqlAliasSet.contains(sqlAlias);j++){ sqlAlias=sqlAlias0+"_"+j; }
                    sqlAliasSet.add(sqlAlias);
                }

                // The type is read only after the expression is initialized, since names resolve
                // against the tables registered above.
                expression.init(context);
                Class type=expression.getType();
                OqlSelectItem selectItem=new OqlSelectItem(aliasName,type,sqlAlias,toResult,expression.getRow(),expression.getColumn());
                selectItems.add(selectItem);

                // A bracketed name is attached to the first earlier name on the same table whose
                // member chain is empty or a prefix of its own: a chain "a" takes a bracketed
                // "a.b", and an empty chain takes any. The match gains the member as eager and its
                // select item gets the updated set. With no match the bracketed item adds nothing.
                if(!toResult){
                    OqlName oqlName=(OqlName)expression;
                    selectItem:for(int j=0;j<i;j++){
                        if(selects.get(j) instanceof OqlName){
                            OqlName oqlName2=(OqlName)selects.get(j);
                            if(oqlName.getParent()==oqlName2.getParent()){
                                if(oqlName2.getMemberChain().length()==0||oqlName.getMemberChain().startsWith(oqlName2.getMemberChain()+".")){
                                    oqlName2.addNoLazy(oqlName.getMemberChain()); 
                                    selectItems.get(j).setNoLazys(oqlName2.getNoLazys());
                                    break selectItem; 
                                }
                            }
                        }
                    }
                    // The bracketed item is removed from selects and selectItems, so i and n step back
                    // to keep the loop on the next item, and the two lists stay in step.
                    selects.remove(i);
                    selectItems.remove(i);
                    i--;
                    n--;
                }else{
                    // The name takes the SQL alias chosen above, for rendering its columns.
                    if(expression instanceof OqlName){ ((OqlName)expression).setSqlAlias(sqlAlias); }

                    // Object, Map and Collection types cannot be a result column; a null type is
                    // let through.
                    if(type!=null&&(type==Object.class||Map.class.isAssignableFrom(type)||Collection.class.isAssignableFrom(type))){ throw new QueryParseException("type of item in select clause may not be "+BeanUtils.getClassName(type),expression.getRow(),expression.getColumn()); }
                }
            }

            // The outermost query must keep at least one real item once bracketed names are
            // removed, and only there are the select items initialized.
            if(!subQuery){
                if(selects.size()==0){ throw new PersistenceException("all items in select clause have square brackets"); }
                for(OqlSelectItem selectItem:selectItems){ selectItem.init(context); }
            }

            // A single entity item loses its alias name and its SQL alias, so member paths on this
            // query are resolved directly on that item.
            if(selects.size()==1){
                OqlSelectItem selectItem=selectItems.get(0);
                if(context.getManager().isEntityClass(selectItem.getType())){
                    selectItem.setAliasName(null);
                    ValueOqlExpression expression=selects.get(0);
                    if(expression instanceof OqlName){ ((OqlName)expression).setSqlAlias(null); }
                }
            }

            if(where!=null) where.init(context);

            Deque<Set<OqlTable>> tablesStack=context.getTablesStack();
            // The top of the stack, still this query's set at this point, is captured before it is
            // popped, because initNotNulls and initLinkParameters read it.
            tables=tablesStack.size()==0? null : tablesStack.peek();
            // Not-null tests on entity members of this query's tables move into the tables, and
            // where may become null.
            if(where!=null){ where=initNotNulls(where,context); }

            if(groups!=null){
                for(ValueOqlExpression expression:groups) expression.init(context);

                if(having!=null){ having.init(context); }
            }
            if(orders!=null){
                for(OqlOrderItemExpression item:orders){ item.getExpression().init(context); }
            }
            if(limit!=null){
                if(limit.getStart()!=null) limit.getStart().init(context);
                limit.getCount().init(context);
            }

            context.setAliasMap(aliasMap);
            context.popTables();

        // Only the outermost query sets up link parameters at this point.
        if(!subQuery){ initLinkParameters(context); }

        if(where==null) return;
        OqlFullTextSearchExpression fullTextSearchExpression=where.initFullTextSearchExpression();
        // The full-text index can stand in for the query only when the where clause is exactly the
        // full-text search, the only source is the searched table, there is no group by or
        // distinct, and the limit is absent, has no start, or has both start and count constant.
        if(fullTextSearchExpression!=null&&groups==null&&!distinct&&fullTextSearchExpression.getFullTextQueryExpression()==where&&froms.size()==1&&froms.get(0)==fullTextSearchExpression.getTable()&&(limit==null||limit.getStart()==null||limit.getStart().isConst()&&limit.getCount().isConst())){
            // the full text index can answer the query only if every order item is sortable in it
            boolean b=true;
            if(orders!=null){
                List<FullTextOrder> fullTextOrders=new ArrayList<>(orders.size());
                // Each order item must be a name joined to the full-text query whose last member
                // segment names a sortable indexed column, so "author.name" is looked up as
                // "name". The first failure leaves b false and ends the loop, and the index is not
                // used.
                order:for(OqlOrderItemExpression order:orders){
                    ValueOqlExpression expression=order.getExpression();
                    b=false;
                    if(expression instanceof OqlName&&expression.getFullTextJoinQuery(fullTextSearchExpression)!=null){
                        OqlName oqlName=(OqlName)expression;
                        String field=oqlName.getMemberChain();
                        int index=field.lastIndexOf(".");
                        if(index>0) field=field.substring(index+1);
                        IndexFullTextable column=(IndexFullTextable)fullTextSearchExpression.getEntityMap().getMember(field);
                        if(column.isFullTextSortable()){
                            fullTextOrders.add(new FullTextOrder(field,order.getOrderType(),oqlName.getType()));
                            b=true;
                        }
                    }
                    if(!b) break order;
                }
                // Orders are handed to the search only when every one of them is sortable in the
                // index.
                if(b) fullTextSearchExpression.setOrders(fullTextOrders);
            }
            // The search expression is kept and receives this query's limit, which enables the
            // count shortcuts and the unwrapped limit path in createSql.
            if(b){
                this.fullTextSearchExpression=fullTextSearchExpression;
                fullTextSearchExpression.setLimit(limit);
            }
        }
    }

    /**
     * Uses the table set captured during init.
     */
    private ValueOqlExpression initNotNulls(ValueOqlExpression expression,OqlParseContext context) throws PersistenceException
    {
        return initNotNulls(expression,tables,context);
    }
    /**
     * Moves "is not null" conditions on entity members of the given tables into the tables themselves;
     * returns null when the whole expression has been absorbed.
     */
    public static ValueOqlExpression initNotNulls(ValueOqlExpression expression,Set<OqlTable> tables,OqlParseContext context) throws PersistenceException
    {
        if(expression instanceof OqlOperationExpression){
            OqlOperationExpression operationExpression=(OqlOperationExpression)expression;
            String operator=operationExpression.getOperator();
            // Only "x is not null" is absorbed, where x is a name on one of the given tables with
            // an entity type; the table records the member chain and the condition disappears.
            if("is".equals(operator)&&operationExpression.getExpression2()==OqlConst.NOTNULL){
                OqlExpression expression1=operationExpression.getExpression1();
                if(expression1 instanceof OqlName){
                    OqlName oqlName=(OqlName)expression1;
                    OqlTable table=oqlName.getParent();
                    if(tables.contains(table)&&context.getManager().isEntityClass(oqlName.getType())){
                        table.setNotNull(oqlName.getMemberChain());
                        return null;
                    }
                }
            }else
            if("and".equals(operator)){
                ValueOqlExpression expression1=initNotNulls(operationExpression.getExpression1(),tables,context);
                ValueOqlExpression expression2=initNotNulls(operationExpression.getExpression2(),tables,context);
                if(expression1==null) return expression2;
                if(expression2==null) return expression1;
                if(expression1!=operationExpression.getExpression1()||expression2!=operationExpression.getExpression2()) return new OqlOperationExpression(expression1,expression2,"and");
            }
        }
        return expression;
    }

    /**
     * Builds at parse time each fragment that does not depend on parameter values and caches it in
     * its field, returning the complete SQL when all of them are known. Otherwise it returns null,
     * and the make-time methods fill in the gaps around the cached pieces.
     */
    @Override
    protected String createTempSql(OqlParseContext context) throws PersistenceException
    {
        // "certain" stays true only if the whole sql can be built without knowing the parameters
        boolean certain=true;

            int n=selects.size();
            selectSqls=new ArrayList<>();
            // Items without a link parameter list are rendered now. An item with a non-empty list
            // makes the whole cached select list unknown, and an item with an empty list is left
            // out.
            for(int i=0;i<n;i++){
                List<Set<String>> parameterList=selectLinkParameters==null? null : selectLinkParameters.get(i);
                if(parameterList==null){
                    ValueOqlExpression expression=selects.get(i);
                    if(expression instanceof OqlName){
                        List<Field> fields=((OqlName)expression).createSelectSql(context);
                        // A null rendering makes the cached list null; later items are still
                        // visited but are no longer added.
                        if(fields==null){
                            selectSqls=null;
                        }else if(selectSqls!=null){
                            selectSqls.addAll(fields);
                        }
                    }else{
                        String sql=expression.getValueSql(context);
                        if(sql==null){
                            selectSqls=null;
                        }else if(selectSqls!=null){
                            selectSqls.add(new Field(sql,selectItems.get(i).getSqlAlias()));
                        }
                    }
                }else if(parameterList.size()>0){
                    selectSqls=null;
                }
            }
            if(selectSqls==null){ 
                certain=false;
            }else
            if(selectSqls.size()==0){
                selectSqls.add(new Field("1","f"));
            }

            boolean first=true;
            StringBuilder fromSqlBuffer=new StringBuilder();
            StringBuilder joinWhereSqlBuffer=null;
            // A from item whose text needs parameters discards both buffers, and every later item
            // is then skipped because the buffer stays null, so fromSql stays uncached.
            for(OqlSelectable selectable:froms){
                String from=selectable.initFromSql(context);
                String where=selectable.initWhereSql(context);

                if(from==null){
                    fromSqlBuffer=null;
                    joinWhereSqlBuffer=null;
                    continue;
                }

                if(fromSqlBuffer!=null){
                    if(first){ first=false; }
                    else{ fromSqlBuffer.append(","); }
                    fromSqlBuffer.append(from);

                    if(where!=null){
                        if(joinWhereSqlBuffer==null){
                            joinWhereSqlBuffer=new StringBuilder(where);
                        }else{
                            joinWhereSqlBuffer.append(" and ").append(where);
                        }
                    }
                }
            }
            if(fromSqlBuffer!=null){
                fromSql=fromSqlBuffer.toString();
            }else{
                certain=false;
            }
            if(joinWhereSqlBuffer!=null){
                joinWhereSql=joinWhereSqlBuffer.toString();
            }

            String whereSql=null;
            if(where!=null){
                whereSql=where.initSql(context);
                if(whereSql==null)
                {
                    certain=false;
                }
            }
            // Join conditions are linked in only when the full SQL can be built; otherwise
            // whereSql is not used.
            if(certain){
                whereSql=linkWhereSql(joinWhereSql,whereSql,context.getDialect());
            }

            if(groups!=null){
                groupSqls=new ArrayList<>(groups.size());
                for(ValueOqlExpression expression:groups){
                    String sql=expression.getValueSql(context);
                    if(sql==null){ groupSqls=null; }
                    else if(groupSqls!=null){ groupSqls.add(sql); }
                }
                if(groupSqls==null){ 
                    certain=false;
                }
            }

            String havingSql=null;
            if(having!=null){
                havingSql=having.initSql(context);
                if(havingSql==null)
                {
                    certain=false;
                }
            }

            if(orders!=null){
                orderSqls=new ArrayList<>(orders.size());
                for(OqlOrderItemExpression expression:orders){
                    String sql=expression.getExpression().getValueSql(context);
                    if(sql==null){ orderSqls=null; }
                    else if(orderSqls!=null){ orderSqls.add(new Order(sql,expression.getOrderType())); }
                }
                if(orderSqls==null){ 
                    certain=false;
                }
            }

            String limitStartSql=null;
            String limitCountSql=null;
            // The limit end is precomputed where possible. With no start the end is the count; a
            // constant start below 1 becomes the empty-string marker with end equal to the count;
            // a constant start and count add up, so "10" and "20" give "30".
            if(limit!=null){
                ValueOqlExpression limitStart=limit.getStart();
                limitStartSql=limitStart==null? null : limitStart.getValueSql(context);
                limitCountSql=limit.getCount().getValueSql(context);
                if(limit.getStart()==null){
                    limitEndSql=limitCountSql;
                }else
                if(limitStartSql!=null&&limitCountSql!=null){
                    try{
                        int limitStartValue=Integer.parseInt(limitStartSql);
                        if(limitStartValue<1){
                            // The empty string marks no offset while still passing the non-null
                            // test below, where it turns into null.
                            limitStartSql="";
                            limitEndSql=limitCountSql;
                        }else{
                            limitEndSql=Integer.toString(limitStartValue+Integer.parseInt(limitCountSql));
                        }
                    }catch(NumberFormatException e){
                        // If either number is not a constant, the end stays an expression: start
                        // "5" with a count of "n-1" gives "5+(n-1)" when isRequireBracket reports
                        // that the count needs brackets after "+", and "5+n-1" otherwise.
                        if(OqlOperationExpression.isRequireBracket(limit.getCount(),"+",1)){
                            limitEndSql=limitStartSql+"+("+limitCountSql+")";
                        }else{
                            limitEndSql=limitStartSql+"+"+limitCountSql;
                        }
                    }
                }
            }

            // With every fragment known and no limit, the full text is assembled while the joined
            // select, group and order text is cached; the outermost query also keeps a
            // SelectSqlStruct in the inherited struct field.
            if(certain){
                if(limit==null){
                    StringBuilder buffer=new StringBuilder();
                    buffer.append("select ");
                    if(distinct){ buffer.append("distinct "); }
                    if(selectSql==null){ selectSql=StringUtils.concat(selectSqls,","); }
                    buffer.append(selectSql);
                    buffer.append(" from ").append(fromSql);
                    if(whereSql!=null){ buffer.append(" where ").append(whereSql); }
                    if(groupSqls!=null){ buffer.append(" group by ").append(groupSql=StringUtils.concat(groupSqls,",")); }
                    if(havingSql!=null){ buffer.append(" having ").append(havingSql); }
                    if(orderSqls!=null){ buffer.append(" order by ").append(orderSql=StringUtils.concat(orderSqls,",")); }
                    if(!subQuery){
                        struct=new SelectSqlStruct();
                        struct.setDistinct(distinct);
                        struct.setSelects(selectSqls);
                        struct.setFrom(fromSql);
                        struct.setWhere(whereSql);
                        struct.setGroups(groupSqls);
                        struct.setHaving(havingSql);
                        struct.setOrders(orderSqls);
                        struct.initAlias();
                    }
                    return buffer.toString();
                }else{ 
                    struct=new SelectSqlStruct();
                    struct.setDistinct(distinct);
                    struct.setSelects(selectSqls);
                    struct.setFrom(fromSql);
                    struct.setWhere(whereSql);
                    struct.setGroups(groupSqls);
                    struct.setHaving(havingSql);
                    struct.setOrders(orderSqls);
                    struct.initAlias();
                    if(limitCountSql!=null&&(limit.getStart()==null||limitStartSql!=null)){
                        limitStartSql="".equals(limitStartSql)? null : limitStartSql;
                        return context.getDialect().createLimitSql(struct,limitStartSql,limitCountSql,limitEndSql,subQuery);
                    }
                }
            }else if(selectSqls!=null){
                SelectSqlStruct.initAlias(selectSqls);
            }

        // A null result leaves the SQL to be built at make time from the fragments cached above.
        return null;
    }

    /**
     * Parse-time form of an aggregate function over the first select item. Without group by the
     * function wraps the item directly; with group by the grouped query becomes a derived table t
     * and the function runs over the item's SQL alias; with a limit the dialect's limit SQL is
     * wrapped in the same way. Returns null when a fragment needs parameter values.
     */
    @Override
    public String getAggregateFunctionSql(String functionName,boolean distinct,OqlParseContext context) throws PersistenceException
    {
        boolean certain=true;

        // selectSql and selectSqls are overwritten with the first item alone, the form that the
        // make-time aggregate reads.
        selectSqls=new ArrayList<>(1);
        ValueOqlExpression expression=selects.get(0);
        selectSql=expression.getValueSql(context);
        if(selectSql!=null){
            selectSqls=Collections.singletonList(new Field(selectSql,selectItems.get(0).getSqlAlias()));
        }else{
            certain=false;
        }

        boolean first=true;
        StringBuilder fromSqlBuffer=new StringBuilder();
        StringBuilder joinWhereSqlBuffer=null;
        for(OqlSelectable selectable:froms){
            String from=selectable.initFromSql(context);
            String where=selectable.initWhereSql(context);

            if(from==null){
                fromSqlBuffer=null;
                joinWhereSqlBuffer=null;
                continue;
            }

            if(fromSqlBuffer!=null){
                if(first){ first=false; }
                else{ fromSqlBuffer.append(","); }
                fromSqlBuffer.append(from);

                if(where!=null){
                    if(joinWhereSqlBuffer==null){
                        joinWhereSqlBuffer=new StringBuilder(where);
                    }else{
                        joinWhereSqlBuffer.append(" and ").append(where);
                    }
                }
            }
        }
        if(fromSqlBuffer!=null){
            fromSql=fromSqlBuffer.toString();
        }else{
            certain=false;
        }
        if(joinWhereSqlBuffer!=null){
            joinWhereSql=joinWhereSqlBuffer.toString();
        }

        String whereSql=null;
        if(where!=null){
            whereSql=where.initSql(context);
            if(whereSql==null)
            {
                certain=false;
            }
        }
        if(certain){
            whereSql=linkWhereSql(joinWhereSql,whereSql,context.getDialect());
        }

        if(groups!=null){
            groupSqls=new ArrayList<>(groups.size());
            for(ValueOqlExpression group:groups){
                String sql=group.getValueSql(context);
                if(sql==null){ groupSqls=null; }
                else if(groupSqls!=null){ groupSqls.add(sql); }
            }
            if(groupSqls==null){ 
                certain=false;
            }
        }

        String havingSql=null;
        if(having!=null){
            havingSql=having.initSql(context);
            if(havingSql==null)
            {
                certain=false;
            }
        }

        if(orders!=null){
            orderSqls=new ArrayList<>(orders.size());
            for(OqlOrderItemExpression order:orders){
                String sql=order.getExpression().getValueSql(context);
                if(sql==null){ orderSqls=null; }
                else if(orderSqls!=null){ orderSqls.add(new Order(sql,order.getOrderType())); }
            }
            if(orderSqls==null){ 
                certain=false;
            }
        }

        String limitStartSql=null;
        String limitCountSql=null;
        if(limit!=null){
            ValueOqlExpression limitStart=limit.getStart();
            limitStartSql=limitStart==null? null : limitStart.getValueSql(context);
            limitCountSql=limit.getCount().getValueSql(context);
            if(limit.getStart()==null){
                limitEndSql=limitCountSql;
            }else
            if(limitStartSql!=null&&limitCountSql!=null){
                try{
                    int limitStartValue=Integer.parseInt(limitStartSql);
                    if(limitStartValue<1){
                        limitStartSql="";
                        limitEndSql=limitCountSql;
                    }else{
                        limitEndSql=Integer.toString(limitStartValue+Integer.parseInt(limitCountSql));
                    }
                }catch(NumberFormatException e){
                    if(OqlOperationExpression.isRequireBracket(limit.getCount(),"+",1)){
                        limitEndSql=limitStartSql+"+("+limitCountSql+")";
                    }else{
                        limitEndSql=limitStartSql+"+"+limitCountSql;
                    }
                }
            }
        }

        if(certain){
            if(limit==null){
                StringBuilder buffer=new StringBuilder();
                buffer.append("select ");
                if(groups==null){
                    // Without group by, either the query's distinct or the caller's distinct makes
                    // the function distinct.
                    buffer.append(AggregateFunctionGenerator.generateSql(functionName,null,selectSqls.get(0).getField(),this.distinct||distinct,selectItems.get(0).getType(),context.getManager()));
                }else{
                    // With group by, the query's distinct applies to the inner select, and only
                    // the caller's distinct reaches the outer function.
                    if(this.distinct){ buffer.append(" distinct "); }
                    buffer.append(selectSqls.get(0));
                }
                buffer.append(" from ").append(fromSql);
                if(whereSql!=null){ buffer.append(" where ").append(whereSql); }
                if(groupSqls!=null){ buffer.append(" group by ").append(groupSql=StringUtils.concat(groupSqls,",")); }
                if(havingSql!=null){ buffer.append(" having ").append(havingSql); }
                if(groups==null){
                    return buffer.toString();
                }else{
                    return "select "+AggregateFunctionGenerator.generateSql(functionName,null,selectSqls.get(0).getAlias(),distinct,selectItems.get(0).getType(),context.getManager())+" from ("+buffer+") t";
                }
            }else{ 
                struct=new SelectSqlStruct();
                struct.setDistinct(this.distinct);
                struct.setSelects(selectSqls);
                struct.setFrom(fromSql);
                struct.setWhere(whereSql);
                struct.setGroups(groupSqls);
                struct.setHaving(havingSql);
                struct.setOrders(orderSqls);
                struct.initAlias();
                if(limitCountSql!=null&&(limit.getStart()==null||limitStartSql!=null)){
                    limitStartSql="".equals(limitStartSql)? null : limitStartSql;
                    return "select "+AggregateFunctionGenerator.generateSql(functionName,null,selectSqls.get(0).getAlias(),distinct,selectItems.get(0).getType(),context.getManager())+" from ("+context.getDialect().createLimitSql(struct,limitStartSql,limitCountSql,limitEndSql,true)+") t";
                }
            }
        }

        return null;
    }

    /**
     * A count argument can be answered by the index when it is a non-void constant, or a name on
     * the searched table that is the table itself or its first key member; with a searched table b
     * whose first key is "id", both count(b) and count(b.id) qualify.
     */
    public boolean canCountWithFullText(ValueOqlExpression expression)
    {
        if(fullTextSearchExpression==null) return false;
        if(expression.isConst()) return expression.getType()!=void.class;
        if(expression instanceof OqlName){
            OqlTable parent=((OqlName)expression).getParent();
            if(parent==fullTextSearchExpression.getTable()){
                String memberChain=((OqlName)expression).getMemberChain();
                return "".equals(memberChain)||fullTextSearchExpression.getEntityMap().getKeys().get(0).equals(memberChain);
            }
        }
        return false;
    }

    /**
     * True for count(*), or for a single-argument count that the overload above accepts, once init
     * has chosen the full-text search; an alias wrapper is looked through.
     */
    public boolean canCountWithFullText()
    {
        if(fullTextSearchExpression==null) return false;
        if(selects.size()==1){
            ValueOqlExpression expression=selects.get(0); if(expression instanceof OqlAliasExpression){ expression=((OqlAliasExpression)expression).getExpression(); }
            if(expression==AggregateFunctionGenerator.COUNTASTERISK) return true;
            if(expression instanceof OqlFunctionExpression){
                OqlFunctionExpression functionExpression=(OqlFunctionExpression)expression;
                String functionName=functionExpression.getFunctionName();
                if("count".equals(functionName)){
                    ValueOqlExpression[] parameters=functionExpression.getParameters();
                    if(parameters.length==1){
                        return canCountWithFullText(parameters[0]);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Make-time aggregate. Without a limit it first tries the full-text count for count. Otherwise
     * it renders the query as createSql does with the function applied, or, with group by, selects
     * the first item under its SQL alias and applies the function over the grouped rows in an
     * outer select. With a limit it wraps the dialect's limit SQL, passing true as the sub query
     * flag.
     */
    @Override
    public String getAggregateFunctionSql(String functionName,boolean distinct,OqlMakeContext context) throws PersistenceException
    {
        if(limit==null){
            if("count".equals(functionName)&&fullTextSearchExpression!=null&&selects.size()==1){
                ValueOqlExpression expression=selects.get(0); if(expression instanceof OqlAliasExpression){ expression=((OqlAliasExpression)expression).getExpression(); }
                if(canCountWithFullText(expression)){
                    Long count=fullTextSearchExpression.count(context);
                    if(count!=null&&count>=0){
                        return context.getDialect().getValueSql(count.toString());
                    }
                }
            }

            StringBuilder buffer=new StringBuilder();
            buffer.append("select ");
            // The select text cached by the parse-time aggregate, if any, stands in for rendering
            // the first item.
            String selectSql=this.selectSql==null? selects.get(0).getValueSql(context) : this.selectSql;
            if(groups==null){
                buffer.append(AggregateFunctionGenerator.generateSql(functionName,null,selectSql,this.distinct||distinct,selectItems.get(0).getType(),context.getManager()));
            }else{
                if(this.distinct){ buffer.append("distinct "); }
                buffer.append(selectSql).append(" as ").append(selectItems.get(0).getSqlAlias());
            }
            buffer.append(" from ");
            String joinWhereSql=this.joinWhereSql;
            if(fromSql==null){
                boolean first=true;
                StringBuilder joinWhereSqlBuffer=null;
                for(OqlSelectable selectable:froms){
                    if(first){ first=false; }
                    else{ buffer.append(","); }
                    buffer.append(selectable.getFromSql(context));

                    String where=selectable.getWhereSql(context);
                    if(where!=null){
                        if(joinWhereSqlBuffer==null){
                            joinWhereSqlBuffer=new StringBuilder(where);
                        }else{
                            joinWhereSqlBuffer.append(" and ").append(where);
                        }
                    }
                }
                if(joinWhereSqlBuffer!=null){ joinWhereSql=joinWhereSqlBuffer.toString(); }
            }else{
                buffer.append(fromSql);
            }
            String whereSql=linkWhereSql(joinWhereSql,where==null? null : where.getSql(context),context.getDialect());
            if(whereSql!=null){ buffer.append(" where ").append(whereSql); }

            if(groups!=null){
                buffer.append(" group by ");
                if(groupSql==null){
                    boolean first=true;
                    for(ValueOqlExpression expression:groups){
                        if(first){ first=false; }
                        else{ buffer.append(","); }
                        buffer.append(expression.getValueSql(context));
                    }
                }else{
                    buffer.append(groupSql);
                }
            }
            if(having!=null){ buffer.append(" having ").append(having.getSql(context)); }
            if(orders!=null){
                buffer.append(" order by ");
                if(orderSql==null){
                    boolean first=true;
                    for(OqlOrderItemExpression expression:orders){
                        if(first){ first=false; }
                        else{ buffer.append(","); }
                        buffer.append(expression.getExpression().getSql(context));
                        if(expression.getOrderType()==OrderType.desc){
                            buffer.append(" ").append("desc");
                        }
                    }
                }else{
                    buffer.append(orderSql);
                }
            }
            if(groups==null){ 
                return buffer.toString();
            }else{
                return "select "+AggregateFunctionGenerator.generateSql(functionName,null,selectItems.get(0).getSqlAlias(),distinct,selectItems.get(0).getType(),context.getManager())+" from ("+buffer+")";
            }
        }else{ 
            SelectSqlStruct struct=getSelectSqlStruct(context);
            String limitStartSql=limit.getStart()==null? null : limit.getStart().getValueSql(context);
            try{
                // A constant start below 1 means no offset, as in createSql.
                if(Integer.parseInt(limitStartSql)<1) limitStartSql=null;
            }catch(NumberFormatException e){}
            String limitCountSql=limit.getCount().getValueSql(context);
            return "select "+AggregateFunctionGenerator.generateSql(functionName,null,selectItems.get(0).getSqlAlias(),distinct,selectItems.get(0).getType(),context.getManager())+" from ("+context.getDialect().createLimitSql(struct,limitStartSql,limitCountSql,limitEndSql!=null? limitEndSql : (limitStartSql==null? limitCountSql : limitStartSql+"+("+limitCountSql+")"),true)+")";
        }
    }

    /**
     * Copies alias names and types position by position from the given items into this query's
     * items; the given list must not be longer than selectItems.
     */
    @Override
    protected void initSelectItems(List<OqlSelectItem> selectItems)
    {
        int n=selectItems.size();
        for(int i=0;i<n;i++){
            OqlSelectItem item1=selectItems.get(i);
            OqlSelectItem item2=this.selectItems.get(i);
            item2.setAliasName(item1.getAliasName());
            item2.setType(item1.getType());
        }
    }

    /**
     * init and createTempSql read this flag, so it takes effect only when set before they run.
     */
    @Override
    public void setNoSubQuery(){ subQuery=false; }

    @Override
    public List<OqlSelectItem> getSelectItems()
    {
        return selectItems;
    }

    /**
     * Resolves the type of a member path on this query's result. A single item whose type is
     * neither basic nor LOB is the result itself, so the path resolves on it, and "" gives its
     * type. Otherwise the first segment names a result alias: "p.name" finds the item aliased p
     * and asks it for "name", a bare "p" gives that item's type, and "" gives Object[].
     */
    @Override
    public Class getMemberType(String memberChain,OqlParseContext context) throws PersistenceException
    {
        Class type=null;

        Class singleType=null;
        if(selects.size()==1){
            singleType=selects.get(0).getType();
            if(singleType!=null&&(DataConvert.isBaseType(singleType)||ColumnMap.isLob(singleType))){ singleType=null; }
        }
        if(singleType==null){
            if("".equals(memberChain)){ return Object[].class; }
            int index=memberChain.indexOf(".");
            if(index>=0){
                String parentName=memberChain.substring(0,index);
                int n=selectItems.size();
                for(int i=0;i<n;i++){
                    OqlSelectItem item=selectItems.get(i);
                    if(parentName.equals(item.getAliasName())){
                        OqlExpression expression=selects.get(i);
                        if(expression instanceof OqlName){
                            type=((OqlName)expression).getMemberType(memberChain.substring(index+1),context);
                        }else{
                            // Only names have members, so a path into any other aliased item
                            // fails.
                            throw new PersistenceException("");
                        }
                        break;
                    }
                }
                // A dotted path whose alias matches no item returns null rather than failing.
                return type;
            }
            boolean b=false;
            for(OqlSelectItem item:selectItems){
                if(memberChain.equals(item.getAliasName())){
                    type=item.getType();
                    b=true;
                    break;
                }
            }
            // A bare alias that matches no item fails.
            if(!b){ throw new PersistenceException(""); }
            return type;
        }
        ValueOqlExpression expression=selects.get(0);
        if("".equals(memberChain)){
            type=expression.getType();
        }else if(expression instanceof OqlName){
            type=((OqlName)expression).getMemberType(memberChain,context);
        }else{
            throw new PersistenceException("");
        }
        return type;
    }

    /**
     * Counterpart to getMemberType that returns SQL aliases: a bare alias, or "" on a single item,
     * gives the item's SQL alias, and a dotted path gives the member's SQL alias from the name. An
     * alias that matches no item gives null.
     */
    @Override
    public String getMemberSql(String memberChain,OqlParseContext context) throws PersistenceException
    {
        String result=null;

        Class singleType=null;
        if(selects.size()==1){
            singleType=selects.get(0).getType();
            if(singleType!=null&&(DataConvert.isBaseType(singleType)||ColumnMap.isLob(singleType))){ singleType=null; }
        }
        if(singleType==null){
            int index=memberChain.indexOf(".");
            if(index>=0){
                String parentName=memberChain.substring(0,index);
                int n=selectItems.size();
                for(int i=0;i<n;i++){
                    OqlSelectItem item=selectItems.get(i);
                    if(parentName.equals(item.getAliasName())){
                        result=((OqlName)selects.get(i)).getMemberSqlAlias(memberChain.substring(index+1),context);
                        break;
                    }
                }
                return result;
            }
            for(OqlSelectItem item:selectItems){
                if(memberChain.equals(item.getAliasName())){
                    result=item.getSqlAlias();
                    break;
                }
            }
            return result;
        }
        if("".equals(memberChain)){
            result=selectItems.get(0).getSqlAlias();
        }else{
            result=((OqlName)selects.get(0)).getMemberSqlAlias(memberChain,context);
        }

        return result;
    }

    /**
     * Combines join conditions and the where text. A literal false wins over any join, rendered as
     * "false" or as "1<>1" where the dialect has no boolean result; a literal true is dropped. An
     * or at the top of where is parenthesized so the and does not bind into it: "a.id=b.aid" with
     * "x=1 or y=2" gives "a.id=b.aid and (x=1 or y=2)".
     */
    private String linkWhereSql(String joinWhereSql,String whereSql,Dialect dialect)
    {
        if("false".equals(whereSql)){
            return dialect.isSupportBooleanResult()? "false" : "1<>1";
        }
        if("true".equals(whereSql)){ whereSql=null; }
        if(whereSql==null){
            return joinWhereSql;
        }else{
            if(joinWhereSql==null){
                return whereSql;
            }else
            if(where instanceof OqlOperationExpression&&((OqlOperationExpression)where).getOperator().equals("or")){
                return joinWhereSql+" and ("+whereSql+")";
            }else{
                return joinWhereSql+" and "+whereSql;
            }
        }
    }

    /**
     * Splits an outer map of member paths to link parameters among the select items. A single item
     * gets a null entry, and the whole map goes to its name. Otherwise each aliased item collects,
     * without duplicates, the parameter sets of the keys equal to its alias or starting with
     * "alias.", and a null value for any such key makes its entry null; an item without an alias
     * gets an empty list.
     */
    @Override
    public void initMemberLinkParameters(Map<String,List<Set<String>>> linkParameters,OqlParseContext context) throws PersistenceException
    {
        int n=selectItems.size();
        selectLinkParameters=new ArrayList<>(n);
        if(n==1){ 
            selectLinkParameters.add(null);
            OqlExpression expression=selects.get(0);
            if(expression instanceof OqlName) ((OqlName)expression).setLinkParameters(linkParameters);
        }else{
            for(int i=0;i<n;i++){
                OqlSelectItem item=selectItems.get(i);
                String aliasName=item.getAliasName();
                OqlName oqlName=null;
                Map<String,List<Set<String>>> memberLinkParameters=null;
                if(selects.get(i) instanceof OqlName){
                    oqlName=(OqlName)selects.get(i);
                    memberLinkParameters=new HashMap<>();
                }

                if(aliasName!=null&&aliasName.length()>0){
                    List<Set<String>> parameters=new ArrayList<>();
                    String prefix=aliasName+".";

                    for(Map.Entry<String,List<Set<String>>> entry:linkParameters.entrySet()){
                        String key=entry.getKey();
                        if(!key.equals(aliasName)&&!key.startsWith(prefix)) continue;

                        if(entry.getValue()==null){
                            parameters=null;
                        }else
                        if(parameters!=null){
                            for(Set<String> parameterSet:entry.getValue()){
                                if(!parameters.contains(parameterSet)){ parameters.add(parameterSet); }
                            }
                        }

                        if(memberLinkParameters!=null){
                            // Keys are passed to the name relative to the alias: for alias "p",
                            // "p" becomes "" and "p.address.city" becomes "address.city".
                            memberLinkParameters.put(key.length()==aliasName.length()? "" : key.substring(prefix.length()),entry.getValue());
                        }
                    }
                    selectLinkParameters.add(parameters);
                    if(oqlName!=null){
                        oqlName.setLinkParameters(memberLinkParameters);
                    }
                }else{
                    selectLinkParameters.add(Collections.EMPTY_LIST);
                }
            }
        }

        initLinkParameters(context);
    }

    /**
     * Collects link parameters from every clause into a map per table, then hands each table of
     * this query its own entry, or an empty map, and returns what remains for enclosing queries.
     * It reads tables, so init must have captured them.
     */
    private Map<OqlTable,Map<String,List<Set<String>>>> initLinkParameters(OqlParseContext context) throws PersistenceException
    {
        Map<OqlTable,Map<String,List<Set<String>>>> tableToParameters=new HashMap<>();
        for(ValueOqlExpression expression:selects) expression.initLinkParameters(tableToParameters,context);
        for(OqlSelectable selectable:froms) selectable.initLinkParameters(tableToParameters,context);
        if(where!=null){ where.initLinkParameters(tableToParameters,context); }
        if(groups!=null){ 
            for(ValueOqlExpression expression:groups) expression.initLinkParameters(tableToParameters,context);
            if(having!=null){ having.initLinkParameters(tableToParameters,context); }
        }
        if(orders!=null){ 
            for(OqlOrderItemExpression item:orders) item.getExpression().initLinkParameters(tableToParameters,context);
        }
        if(limit!=null){ 
            if(limit.getStart()!=null) limit.getStart().initLinkParameters(tableToParameters,context);
            limit.getCount().initLinkParameters(tableToParameters,context);
        }

        // tables of this query take their own parameters; the rest belong to outer queries
        for(OqlTable table:tables){
            Map<String,List<Set<String>>> linkParameters=tableToParameters.remove(table);
            if(linkParameters==null) linkParameters=Collections.emptyMap();
            table.initMemberLinkParameters(linkParameters,context);
        }

        return tableToParameters;
    }

    /**
     * Merges the parameters this query leaves over into the caller's map. A null list absorbs: it
     * replaces any list, and once a property maps to null, later sets are ignored. A first list is
     * copied so the two maps do not share it, and duplicate sets are skipped.
     */
    @Override
    public void initLinkParameters(Map<OqlTable,Map<String,List<Set<String>>>> tableToParameters,OqlParseContext context) throws PersistenceException
    {
        Map<OqlTable,Map<String,List<Set<String>>>> tableToParameters1=initLinkParameters(context);

        for(Map.Entry<OqlTable,Map<String,List<Set<String>>>> entry:tableToParameters1.entrySet()){
            OqlTable table=entry.getKey();
            Map<String,List<Set<String>>> linkParameters=tableToParameters.get(table);
            if(linkParameters==null){
                tableToParameters.put(table,linkParameters=new HashMap<>());
            }
            for(Map.Entry<String,List<Set<String>>> entry1:entry.getValue().entrySet()){
                String property=entry1.getKey();
                List<Set<String>> parameters0=entry1.getValue();
                if(parameters0==null){
                    linkParameters.put(property,null);
                    continue;
                }

                List<Set<String>> parameters=linkParameters.get(property);
                if(parameters==null&&linkParameters.containsKey(property)) continue;
                if(parameters==null){
                    linkParameters.put(property,new ArrayList<>(entry1.getValue()));
                }else{
                    for(Set<String> parameterSet:entry1.getValue()){
                        if(!parameters.contains(parameterSet)){ parameters.add(parameterSet); }
                    }
                }
            }
        }
    }

    /**
     * The cached select fields; null before createTempSql runs or when some item needed parameter
     * values.
     */
    @Override
    public List<Field> getSelectSqls(){ return selectSqls; }

    /**
     * Parse-time rewrite of "x op predicate (this query)" into an exists test: the comparison is
     * ANDed into the where clause, so x = any (select y from t) becomes exists(select 1 from t
     * where x=y). Returns null when any piece needs parameter values.
     */
    @Override
    public String getPredicateSql(String expression1Sql,String operator,Predicate predicate,OqlParseContext context) throws PersistenceException
    {
        // A limit or a group by cannot be turned into an exists test, so the general form
        // is used.
        if(limit!=null||groups!=null){ return super.getPredicateSql(expression1Sql,operator,predicate,context); }

        // An unknown left-hand SQL rules out a parse-time result from the start.
        boolean certain=expression1Sql!=null;

        ValueOqlExpression expression=selects.get(0);
        selectSql=expression.getValueSql(context);
        if(selectSql==null){
            certain=false;
        }

        boolean first=true;
        StringBuilder fromSqlBuffer=new StringBuilder();
        StringBuilder joinWhereSqlBuffer=null;
        for(OqlSelectable selectable:froms){
            String from=selectable.initFromSql(context);
            String where=selectable.initWhereSql(context);

            if(from==null){
                fromSqlBuffer=null;
                joinWhereSqlBuffer=null;
                continue;
            }

            if(fromSqlBuffer!=null){
                if(first){ first=false; }
                else{ fromSqlBuffer.append(","); }
                fromSqlBuffer.append(from);

                if(where!=null){
                    if(joinWhereSqlBuffer==null){
                        joinWhereSqlBuffer=new StringBuilder(where);
                    }else{
                        joinWhereSqlBuffer.append(" and ").append(where);
                    }
                }
            }
        }
        if(fromSqlBuffer!=null){
            fromSql=fromSqlBuffer.toString();
        }else{
            certain=false;
        }
        if(joinWhereSqlBuffer!=null){
            joinWhereSql=joinWhereSqlBuffer.toString();
        }

        String whereSql=null;
        if(where!=null){
            whereSql=where.initSql(context);
            if(whereSql==null)
            {
                certain=false;
            }
        }
        if(certain){
            String s=expression1Sql+operator+selectSql;
            // For all, the row test is negated and the exists is negated too, so x > all (select y
            // ...) becomes not exists(select 1 ... where not x>y).
            if(predicate==Predicate.all){ s="not "+s; }
            if(joinWhereSql==null){ joinWhereSql=s; }
            else{ joinWhereSql+=" and "+s; }
            whereSql=linkWhereSql(joinWhereSql,whereSql,context.getDialect());

            StringBuilder buffer=new StringBuilder();
            if(predicate==Predicate.all){ buffer.append("not "); }
            buffer.append("exists(");
            buffer.append("select 1");
            buffer.append(" from ").append(fromSql);
            buffer.append(" where ").append(whereSql);
            buffer.append(")");

            return buffer.toString();

        }

        return null;
    }

    /**
     * Make-time form of the same exists rewrite, using the cached from and join text where present
     * and rendering the rest from the context.
     */
    @Override
    public String getPredicateSql(String expression1Sql,String operator,Predicate predicate,OqlMakeContext context) throws PersistenceException
    {
        // As in the parse time variant, a limit or a group by falls back to the general
        // predicate form here.
        if(limit!=null||groups!=null){ return super.getPredicateSql(expression1Sql,operator,predicate,context); }

        StringBuilder buffer=new StringBuilder();
        if(predicate==Predicate.all){ buffer.append("not "); }
        buffer.append("exists(");
        buffer.append("select 1 from ");
        String joinWhereSql=this.joinWhereSql;
        if(fromSql==null){
            boolean first=true;
            StringBuilder joinWhereSqlBuffer=null;
            for(OqlSelectable selectable:froms){
                if(first){ first=false; }
                else{ buffer.append(","); }
                buffer.append(selectable.getFromSql(context));

                String where=selectable.getWhereSql(context);
                if(where!=null){
                    if(joinWhereSqlBuffer==null){
                        joinWhereSqlBuffer=new StringBuilder(where);
                    }else{
                        joinWhereSqlBuffer.append(" and ").append(where);
                    }
                }
            }
            if(joinWhereSqlBuffer!=null){ joinWhereSql=joinWhereSqlBuffer.toString(); }
        }else{
            buffer.append(fromSql);
        }
        // The first item's cached text is used when present; otherwise it is rendered now.
        String selectSql=this.selectSql==null? selects.get(0).getValueSql(context) : this.selectSql;
        String s=expression1Sql+operator+selectSql;
        if(predicate==Predicate.all){ s="not "+s; }
        if(joinWhereSql==null){ joinWhereSql=s; }
        else{ joinWhereSql+=" and "+s; }
        String whereSql=linkWhereSql(joinWhereSql,where==null? null : where.getSql(context),context.getDialect());
        buffer.append(" where ").append(whereSql);
        buffer.append(")");

        return buffer.toString();
    }

    /**
     * Restricts the query to one entity instance. The class is inserted as the first source under
     * the alias this, and for each key a test this.key = placeholder is ANDed onto where, with
     * placeholders numbered from 1 in key order; with keys [id] the added test is this.id =
     * placeholder 1.
     */
    @Override
    public void with(Class<?> entityClass,OqlParseContext context) throws PersistenceException
    {
        froms.add(0,new OqlEntityClass(entityClass,"this",null));

        List<String> keys=context.getManager().fetchEntityMap(entityClass).getKeys();
        int n=keys.size();
        for(int i=0;i<n;i++){
            OqlOperationExpression expression=new OqlOperationExpression(new OqlName("this."+keys.get(i)),new OqlPlaceHolder(Integer.toString(i+1),true),"=");
            if(where==null){
                where=expression;
            }else{
                where=new OqlOperationExpression(where,expression,"and");
            }
        }
    }

    /**
     * Null unless init found that the full-text index can answer this query.
     */
    public OqlFullTextSearchExpression getFullTextSearchExpression(){ return fullTextSearchExpression; }
}
