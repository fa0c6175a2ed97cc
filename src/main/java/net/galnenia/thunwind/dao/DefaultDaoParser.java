/*
 * Turns an annotated abstract DAO method into a DaoMethod and keeps the result per Method in one
 * shared parser instance. getMethod parses a method the first time it is asked for it and
 * afterwards returns the stored result, even when that result is null because the method has none
 * of the recognised annotations. parse tests the query annotations in a fixed order, so on a
 * method carrying several of them the first match in that order decides the kind. GetByField
 * methods are not a kind of their own: they are turned into a generated OQL query over the
 * returned entity type.
 */
package net.galnenia.thunwind.dao;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.annotation.Call;
import net.galnenia.thunwind.annotation.DAO;
import net.galnenia.thunwind.annotation.GetByField;
import net.galnenia.thunwind.annotation.GetByKey;
import net.galnenia.thunwind.annotation.LoadByKey;
import net.galnenia.thunwind.annotation.MapResult;
import net.galnenia.thunwind.annotation.NativeSql;
import net.galnenia.thunwind.annotation.OQL;
import net.galnenia.thunwind.annotation.OQLUpdate;
import net.galnenia.thunwind.annotation.Operation;
import net.galnenia.thunwind.annotation.SQL;
import net.galnenia.thunwind.annotation.SQLUpdate;

/**
 * The parser of the thunwind annotations: a DAO is an interface or abstract class marked DAO (on
 * itself, a superclass or an interface); its methods are read from OQL, SQL, OQLUpdate, SQLUpdate,
 * Call, Operation, GetByKey, LoadByKey and GetByField, with MapResult and NativeSql beside them.
 * A GetByField method queries the entity it returns (or the element type of the collection it
 * returns) by the listed fields, one parameter per field in order.
 */
public class DefaultDaoParser implements DaoParser {

    /**
     * The single instance handed out by getInstance; its method cache is therefore shared by every
     * caller.
     */
    private static final DefaultDaoParser INSTANCE = new DefaultDaoParser();

    /**
     * Parsed methods by reflective Method; a plain HashMap, so every access goes through the
     * synchronized getMethod.
     */
    private final Map<Method, DaoMethod> methods = new HashMap<>();

    public static DefaultDaoParser getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isDao(Class<?> type) {
        // Interfaces also report the abstract modifier, so both interfaces and abstract classes
        // pass the first test; the annotation lookup is left to BeanUtils.getClassAnnotation.
        return Modifier.isAbstract(type.getModifiers()) && BeanUtils.getClassAnnotation(DAO.class, type) != null;
    }

    @Override
    public synchronized DaoMethod getMethod(Method method) throws Exception {
        // containsKey rather than a null test on get, so a method that parsed to null is
        // remembered as well and is not parsed again.
        if (methods.containsKey(method)) {
            return methods.get(method);
        }
        DaoMethod daoMethod = parse(method);
        methods.put(method, daoMethod);
        return daoMethod;
    }

    private static DaoMethod parse(Method method) throws Exception {
        NativeSql nativeSql = method.getAnnotation(NativeSql.class);
        // Three states: null when NativeSql is absent, otherwise its value; it is passed on only
        // for the SQL, SQLUpdate and Operation kinds, the other kinds get null.
        Boolean isNative = nativeSql == null ? null : nativeSql.value();
        boolean mapResult = method.isAnnotationPresent(MapResult.class);
        // The order of these tests decides the kind when a method has more than one annotation,
        // e.g. OQL together with SQL gives an OQL method.
        if (method.isAnnotationPresent(OQL.class)) {
            return new DaoMethod(method, DaoMethod.Kind.oql, method.getAnnotation(OQL.class).value(), null, mapResult);
        } else if (method.isAnnotationPresent(SQL.class)) {
            return new DaoMethod(method, DaoMethod.Kind.sql, method.getAnnotation(SQL.class).value(), isNative, mapResult);
        } else if (method.isAnnotationPresent(OQLUpdate.class)) {
            // The update kinds are built with false for result mapping, whatever MapResult says.
            return new DaoMethod(method, DaoMethod.Kind.oqlUpdate, method.getAnnotation(OQLUpdate.class).value(), null, false);
        } else if (method.isAnnotationPresent(SQLUpdate.class)) {
            return new DaoMethod(method, DaoMethod.Kind.sqlUpdate, method.getAnnotation(SQLUpdate.class).value(), isNative, false);
        } else if (method.isAnnotationPresent(Call.class)) {
            String name = method.getAnnotation(Call.class).value();
            // An empty Call value falls back to the Java method name, e.g. a method findUsers
            // annotated Call("") calls "findUsers".
            return new DaoMethod(method, DaoMethod.Kind.call, name.isEmpty() ? method.getName() : name, null, mapResult);
        } else if (method.isAnnotationPresent(Operation.class)) {
            return new DaoMethod(method, DaoMethod.Kind.operation, method.getAnnotation(Operation.class).value(), isNative, mapResult);
        } else if (method.isAnnotationPresent(GetByKey.class)) {
            return new DaoMethod(method, DaoMethod.Kind.getByKey, null, null, false);
        } else if (method.isAnnotationPresent(LoadByKey.class)) {
            return new DaoMethod(method, DaoMethod.Kind.loadByKey, null, null, false);
        } else if (method.isAnnotationPresent(GetByField.class)) {
            // The generated OQL is stored as an ordinary oql kind, so a GetByField method runs
            // like an OQL method from here on and keeps the MapResult flag.
            return new DaoMethod(method, DaoMethod.Kind.oql, getFieldOql(method, method.getAnnotation(GetByField.class).value()), null, mapResult);
        }
        // No recognised annotation: null, which getMethod caches like any other result.
        return null;
    }

    /**
     * "select this from `a`.`User` this where this.name=:1 and this.age=:2" for fields name and age.
     */
    private static String getFieldOql(Method method, String[] fields) {
        // The entity is the declared return type, or for a collection return the element type read
        // from the generic return type, e.g. List<User> gives User.
        Class<?> type = method.getReturnType();
        if (Collection.class.isAssignableFrom(type)) {
            type = BeanUtils.toClass(BeanUtils.getCollectionElementType(method.getGenericReturnType()));
        }
        StringBuilder buffer = new StringBuilder("select this from ").append(PersistenceManager.getClassWord(type)).append(" this where ");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                buffer.append(" and ");
            }
            // Placeholders are numbered from 1 in field order, so the first method argument binds
            // to the first listed field.
            buffer.append("this.").append(fields[i]).append("=:").append(i + 1);
        }
        return buffer.toString();
    }
}
