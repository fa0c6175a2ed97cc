package net.galnenia.thunwind.dao;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.ExceptionUtils;
import net.galnenia.commons.util.QueryResult;
import net.galnenia.thunwind.OQLQuery;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.SQLQuery;
import net.galnenia.thunwind.Session;
import net.galnenia.thunwind.annotation.Operation;

/**
 * One method of a DAO type as a DaoParser read it: the statement or operation it runs and the
 * form of its result. Each call runs in the session of the DAO's manager (PersistenceManager.
 * getSession, so it joins the session and transaction already open on the thread) and closes it.
 * <p>
 * Statements take their parameters by position (":1", ":2"... or ":"), by parameter name, or from
 * the one Map parameter. A method returning a collection gets all rows, a QueryResult one page,
 * anything else the first row (converted to the return type). After setPageSize, the next
 * collection query reads one page (setPageNo, from 1) and records getTotalCount and getPageCount;
 * the page settings then go back to none.
 * <p>
 * An Operation method is passed on to the Session, OQLQuery or SQLQuery method of the operation
 * (oqlQuery to OQLQuery.query, executeSql to SQLQuery.update...) whose parameters fit its own;
 * get and load without a Class parameter get the entity of the return type.
 */
public class DaoMethod {

    /**
     * What a DAO method runs.
     */
    public enum Kind {
        oql, sql, oqlUpdate, sqlUpdate, call, operation, getByKey, loadByKey
    }

    private static final int SESSION = 0;
    private static final int OQL = 1;
    private static final int SQL = 2;
    private static final int NATIVESQL = 3;
    /* operation -> target and method name */
    private static final Map<String, Object[]> OPERATIONS = new HashMap<>();
    /**
     * A method's index is its position in this list. Entries are never removed, so indexes stay
     * valid, and copy-on-write lets get read without locking.
     */
    private static final List<DaoMethod> methods = new CopyOnWriteArrayList<>();

    static {
        for (String name : new String[] { Operation.GET, Operation.LOAD, Operation.ADD, Operation.UPDATE, Operation.SAVE, Operation.DELETE,
                Operation.LOCK, Operation.GETID, Operation.AFTERCOMMIT, Operation.AFTERROLLBACK }) {
            // Session operations call the Session method of the same name.
            OPERATIONS.put(name, new Object[] { SESSION, name });
        }
        OPERATIONS.put(Operation.OQLQUERY, new Object[] { OQL, "query" });
        OPERATIONS.put(Operation.OQLQUERYFIRST, new Object[] { OQL, "queryFirst" });
        OPERATIONS.put(Operation.OQLUPDATE, new Object[] { OQL, "update" });
        OPERATIONS.put(Operation.EXECUTEOQL, new Object[] { OQL, "update" });
        OPERATIONS.put(Operation.OQLDELETE, new Object[] { OQL, "delete" });
        OPERATIONS.put(Operation.OQLEXISTS, new Object[] { OQL, "exists" });
        OPERATIONS.put(Operation.LOCKWITHOQL, new Object[] { OQL, "lock" });
        OPERATIONS.put(Operation.SQLQUERY, new Object[] { SQL, "query" });
        OPERATIONS.put(Operation.SQLQUERYFIRST, new Object[] { SQL, "queryFirst" });
        OPERATIONS.put(Operation.EXECUTESQL, new Object[] { SQL, "update" });
        OPERATIONS.put(Operation.SQLINSERT, new Object[] { SQL, "insert" });
        OPERATIONS.put(Operation.SQLUPDATE, new Object[] { SQL, "update" });
        OPERATIONS.put(Operation.SQLDELETE, new Object[] { SQL, "delete" });
        OPERATIONS.put(Operation.SQLEXISTS, new Object[] { SQL, "exists" });
        OPERATIONS.put(Operation.LOCKWITHSQL, new Object[] { SQL, "lock" });
        // Always runs through getSQLQuery(true), whatever the DAO's or the method's SQL form.
        OPERATIONS.put(Operation.EXECUTENATIVESQL, new Object[] { NATIVESQL, "update" });
    }

    private final Method method;
    private final Kind kind;
    private final String text;
    private final Boolean nativeSql;
    private final Class<?> returnType;
    /* the entity or row type; null lets the query choose */
    private Class<?> resultType;
    private boolean collection;
    private boolean paged;
    private String[] names;
    private int index = -1;
    private int targetKind;
    private Method target;
    private boolean prependType;

    /**
     * @param text      the statement, the procedure name or the operation name
     * @param nativeSql true or false to choose the SQL form, null for the DAO's or manager's
     * @param mapResult rows are read as Maps
     */
    public DaoMethod(Method method, Kind kind, String text, Boolean nativeSql, boolean mapResult) throws Exception {
        this.method = method;
        this.kind = kind;
        this.text = text;
        this.nativeSql = nativeSql;
        returnType = method.getReturnType();
        Class<?> type;
        // The element type comes from the generic return type: QueryResult<User> and List<User>
        // give User, and int gives Integer.
        if (QueryResult.class.isAssignableFrom(returnType)) {
            paged = true;
            type = BeanUtils.toClass(BeanUtils.getRealType(QueryResult.class, "T", method.getGenericReturnType()));
        } else if (Collection.class.isAssignableFrom(returnType)) {
            collection = true;
            type = BeanUtils.toClass(BeanUtils.getCollectionElementType(method.getGenericReturnType()));
        } else {
            type = DataConvert.getWrapClass(returnType);
        }
        // mapResult overrides the element type, so each row is read as a Map.
        if (mapResult) {
            type = Map.class;
        }
        // Object, Void and unresolvable types give null, which leaves the result type to the
        // query.
        resultType = type == null || type == Object.class || type == Void.class ? null : type;
        try {
            names = BeanUtils.getParameterNames(method);
        } catch (Exception ex) {
            // Without parameter names, only positional parameters and a Map parameter can be used.
            names = null;
        }
        if (kind == Kind.operation) {
            initOperation();
        }
    }

    private void initOperation() throws PersistenceException {
        switch (text) {
            case Operation.GETSESSION:
            case Operation.GETMANAGER:
            case Operation.GETCONNECTION:
            case Operation.SETPAGESIZE:
            case Operation.SETPAGENO:
            case Operation.GETPAGECOUNT:
            case Operation.GETTOTALCOUNT:
            case Operation.SETNATIVESQL:
                // invoke answers these from the DaoContext, and target stays null for them.
                return;
            default:
                break;
        }
        Object[] operation = OPERATIONS.get(text);
        if (operation == null) {
            throw new PersistenceException("unknown operation " + text + " of " + method);
        }
        targetKind = (Integer) operation[0];
        Class<?> targetClass = targetKind == SESSION ? Session.class : targetKind == OQL ? OQLQuery.class : SQLQuery.class;
        Class<?>[] types = method.getParameterTypes();
        target = findMethod(targetClass, (String) operation[1], types);
        // For get and load without a Class parameter, the lookup is retried with Class prepended,
        // and runOperation fills that slot with resultType.
        if (target == null && (Operation.GET.equals(text) || Operation.LOAD.equals(text))) {
            Class<?>[] typesWithClass = new Class<?>[types.length + 1];
            typesWithClass[0] = Class.class;
            System.arraycopy(types, 0, typesWithClass, 1, types.length);
            target = findMethod(targetClass, (String) operation[1], typesWithClass);
            prependType = true;
        }
        if (target == null) {
            throw new PersistenceException("no " + targetClass.getSimpleName() + "." + operation[1] + " fits the parameters of " + method);
        }
    }

    /**
     * The method of the name whose parameters take the given types; an exact match is preferred.
     */
    private static Method findMethod(Class<?> c, String name, Class<?>[] types) {
        Method found = null;
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != types.length) {
                continue;
            }
            Class<?>[] parameterTypes = m.getParameterTypes();
            boolean fit = true;
            boolean exact = true;
            for (int i = 0; i < types.length && fit; i++) {
                // Comparing wrapper classes lets a primitive parameter take its wrapper and the
                // reverse; for example, int accepts Integer.
                fit = DataConvert.getWrapClass(parameterTypes[i]).isAssignableFrom(DataConvert.getWrapClass(types[i]));
                exact &= parameterTypes[i] == types[i];
            }
            if (fit && exact) {
                return m;
            } else if (fit && found == null) {
                // Among several inexact fits, the first in getMethods order wins, and Java does
                // not specify that order.
                found = m;
            }
        }
        return found;
    }

    /**
     * The method that generated code calls by the index register gave it.
     */
    public static DaoMethod get(int index) {
        return methods.get(index);
    }

    static synchronized int register(DaoMethod method) {
        // Registering the same method again returns its first index.
        if (method.index < 0) {
            methods.add(method);
            method.index = methods.size() - 1;
        }
        return method.index;
    }

    /**
     * Runs the method with the arguments of a call. The session that getSession returns, or whose
     * connection getConnection returns, is left open for the caller to close.
     */
    public Object invoke(DaoContext context, Object[] values) throws Exception {
        // target is null only for the operations that initOperation returned early for.
        if (kind == Kind.operation && target == null) {
            switch (text) {
                case Operation.GETSESSION:
                    return context.getManager().getSession();
                case Operation.GETMANAGER:
                    return context.getManager();
                case Operation.GETCONNECTION:
                    return context.getManager().getSession().getConnection();
                case Operation.SETPAGESIZE:
                    context.pageSize = DataConvert.convertType(int.class, values[0]);
                    return null;
                case Operation.SETPAGENO:
                    context.pageNo = DataConvert.convertType(int.class, values[0]);
                    return null;
                case Operation.GETPAGECOUNT:
                    // The count is converted to the return type, so a getter may declare int or
                    // long.
                    return toResult(context.pageCount);
                case Operation.GETTOTALCOUNT:
                    return toResult(context.totalCount);
                default:
                    // Only SETNATIVESQL reaches this branch, because initOperation rejects any
                    // other operation without a target.
                    context.nativeSql = DataConvert.convertType(Boolean.class, values[0]);
                    return null;
            }
        }
        Session session = context.getManager().getSession();
        try {
            return toResult(run(context, session, values));
        } finally {
            // Closed on every call, including failures. getSession joins the session already open
            // on the thread.
            session.close();
        }
    }

    private Object run(DaoContext context, Session session, Object[] values) throws Exception {
        switch (kind) {
            case getByKey:
                // The whole argument array is used as the key.
                return session.get(resultType, values);
            case loadByKey:
                return session.load(resultType, values);
            case call:
                Object result = session.getSQLQuery().call(text, resultType, collection, values);
                return collection ? toCollection((List<?>) result) : result;
            case oqlUpdate:
                return session.getOQLQuery().update(text, toArgs(values));
            case sqlUpdate:
                return getSQLQuery(context, session).update(text, toArgs(values));
            case operation:
                return runOperation(context, session, values);
            default:
                return query(context, session, toArgs(values));
        }
    }

    private Object query(DaoContext context, Session session, Map<String, Object> args) throws Exception {
        boolean oql = kind == Kind.oql;
        int pageSize = context.pageSize;
        if (paged || (collection && pageSize > 0)) {
            int pageNo = context.pageNo;
            // The page settings are reset before the query runs, so they apply to this query only,
            // even if it fails.
            context.pageSize = 0;
            context.pageNo = 1;
            QueryResult<?> result = oql ? session.getOQLQuery().query(text, pageSize, pageNo, resultType, args)
                    : getSQLQuery(context, session).query(text, pageSize, pageNo, resultType, args);
            context.totalCount = result.getTotalCount();
            context.pageCount = QueryResult.getPageCount(pageSize, result.getTotalCount());
            // A collection method gets only the records of the page.
            return paged ? result : toCollection(result.getRecords());
        } else if (collection) {
            return toCollection(oql ? session.getOQLQuery().query(text, resultType, args) : getSQLQuery(context, session).query(text, resultType, args));
        }
        return oql ? session.getOQLQuery().queryFirst(text, resultType, args) : getSQLQuery(context, session).queryFirst(text, resultType, args);
    }

    private Object runOperation(DaoContext context, Session session, Object[] values) throws Exception {
        Object object = targetKind == SESSION ? session
                : targetKind == OQL ? session.getOQLQuery() : targetKind == SQL ? getSQLQuery(context, session) : session.getSQLQuery(true);
        Object[] args = values;
        if (prependType) {
            args = new Object[values.length + 1];
            args[0] = resultType;
            System.arraycopy(values, 0, args, 1, values.length);
        }
        try {
            return target.invoke(object, args);
        } catch (InvocationTargetException ex) {
            ExceptionUtils.handleInvocationTargetException(ex);
            return null;
        }
    }

    /**
     * The SQL form: the method's NativeSql, else the DAO's setNativeSql, else the manager's.
     */
    private SQLQuery getSQLQuery(DaoContext context, Session session) {
        Boolean isNative = nativeSql != null ? nativeSql : context.nativeSql;
        return isNative == null ? session.getSQLQuery() : session.getSQLQuery(isNative);
    }

    private Map<String, Object> toArgs(Object[] values) {
        Map<String, Object> args;
        // A Map argument is spread only when the first parameter is declared as a Map. The copy
        // keeps changes made by the query out of the caller's map.
        if (values.length == 1 && values[0] instanceof Map && Map.class.isAssignableFrom(method.getParameterTypes()[0])) {
            args = new HashMap<>((Map<String, Object>) values[0]);
        } else {
            // Keys are positions from 1, matching ":1", ":2"; parameter names are added beside
            // them, so either form works.
            args = CollectionUtils.asMap(1, values);
            for (int i = 0; names != null && i < values.length; i++) {
                if (names[i] != null) {
                    args.put(names[i], values[i]);
                }
            }
        }
        return args;
    }

    private Object toCollection(List<?> list) throws PersistenceException {
        // A list that the return type accepts is returned as it is. Otherwise, for example for a
        // Set, it is copied into a new collection of that type.
        if (list == null || returnType.isInstance(list)) {
            return list;
        }
        Collection<Object> result = OQLQuery.createCollection((Class<? extends Collection>) returnType);
        result.addAll(list);
        return result;
    }

    private Object toResult(Object value) {
        // Void methods return null; other results are converted, for example an Integer count for
        // a long return.
        return returnType == void.class ? null : DataConvert.convertType(returnType, value);
    }
}
