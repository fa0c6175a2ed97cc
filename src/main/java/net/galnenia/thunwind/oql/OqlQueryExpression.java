package net.galnenia.thunwind.oql;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.util.Field;
import net.galnenia.thunwind.util.NativeSqlInfo;
import net.galnenia.thunwind.util.Predicate;
import net.galnenia.thunwind.util.SelectSqlStruct;

/**
 * A query. As a value it is the collection of its rows; as a table its select items are its
 * members. struct holds the SQL structure when it could be built without arguments.
 */
public abstract class OqlQueryExpression extends ValueOqlExpression implements OqlCollection {
    /**
     * null when the structure depends on the arguments and must be built per call.
     */
    protected SelectSqlStruct struct;
    private NativeSqlInfo nativeSqlInfo;

    public abstract List<OqlSelectItem> getSelectItems();

    /**
     * The type of a row: the single item's type, or Object[].
     */
    @Override
    public abstract Class<?> getElementType();

    @Override
    public Class<?> getType() {
        return List.class;
    }

    /**
     * Marks the query as the statement itself rather than a sub query.
     */
    public abstract void setNoSubQuery();

    /**
     * Takes aliases and types from the items of a query this one is combined with.
     */
    protected abstract void initSelectItems(List<OqlSelectItem> selectItems);

    public abstract List<Field> getSelectSqls();

    public abstract Class getMemberType(String memberChain, OqlParseContext context) throws PersistenceException;

    /**
     * The SQL alias of the column that holds the member.
     */
    public abstract String getMemberSql(String memberChain, OqlParseContext context) throws PersistenceException;

    public abstract void initMemberLinkParameters(Map<String, List<Set<String>>> linkParameters, OqlParseContext context) throws PersistenceException;

    /**
     * Makes the query the one of a "with" statement: the entity, aliased "this", is identified by
     * the positional parameters.
     */
    public abstract void with(Class<?> entityClass, OqlParseContext context) throws PersistenceException;

    protected abstract SelectSqlStruct createSelectSqlStruct(OqlMakeContext context) throws PersistenceException;

    protected SelectSqlStruct getSelectSqlStruct(OqlMakeContext context) throws PersistenceException {
        return struct != null ? struct : createSelectSqlStruct(context);
    }

    /**
     * The SQL of this call as a structure the dialect can page, count and lock.
     */
    public NativeSqlInfo getNativeSql(OqlMakeContext context) throws PersistenceException {
        if (struct != null) {
            // Built once with the dialect of the first call and reused on every later call.
            if (nativeSqlInfo == null) {
                nativeSqlInfo = new NativeSqlInfo(struct, context.getDialect());
            }
            return nativeSqlInfo;
        }
        // Depends on the arguments, so it is built afresh on each call.
        return new NativeSqlInfo(createSelectSqlStruct(context), context.getDialect());
    }

    /**
     * "value operator all/any (query)" as an exists test over the query's rows, for dialects that
     * do not take the predicate.
     */
    public String getPredicateSql(String expression1Sql, String operator, Predicate predicate, OqlParseContext context) throws PersistenceException {
        String sql = initSql(context);
        // null means the SQL is only known per call. The OqlMakeContext overload then builds it.
        if (sql == null || expression1Sql == null) {
            return null;
        }
        return getPredicateSql(expression1Sql, operator, predicate, sql);
    }

    public String getPredicateSql(String expression1Sql, String operator, Predicate predicate, OqlMakeContext context) throws PersistenceException {
        return getPredicateSql(expression1Sql, operator, predicate, getSql(context));
    }

    private String getPredicateSql(String expression1Sql, String operator, Predicate predicate, String sql) {
        // Only the first select item is compared. E.g. "x > all (q)" becomes "not exists(select 1
        // from (q) predicate_t where not x>predicate_t.c)". The operator is put in as given.
        String condition = expression1Sql + operator + "predicate_t." + getSelectItems().get(0).getSqlAlias();
        // An empty query makes "all" true and "any" false.
        if (predicate == Predicate.all) {
            return "not exists(select 1 from (" + sql + ") predicate_t where not " + condition + ")";
        }
        return "exists(select 1 from (" + sql + ") predicate_t where " + condition + ")";
    }
}
