package net.galnenia.crud.meta;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.PropertyInfo;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudConfig;
import net.galnenia.crud.CrudUtils;
import net.galnenia.crud.EntityBaseCrud;

/**
 * What a crud class declares beyond its code: the search conditions of an entity crud, read once
 * per class from its own read-write properties. A property named like a condition field of the
 * entity (see CrudPersistenceDialect.getConditionFields) restricts that field: "name" gives
 * name=:name (name in :name for an array or collection), "nameLike" a contains match, "nameStart"
 * name>=:nameStart and "nameEnd" name<=:nameEnd. An end of whole days or months (LocalDate,
 * YearMonth, MonthDay) is written as "<" and its value is moved one day or month on, so the whole
 * end day is included. Properties of the crud base classes are never conditions.
 */
public class CrudMeta {
    private static final Map<Class<?>, CrudMeta> METAS = new ConcurrentHashMap<>();

    private final List<ConditionInfo> conditions;

    private CrudMeta(List<ConditionInfo> conditions) {
        this.conditions = conditions;
    }

    public List<ConditionInfo> getConditions() {
        return conditions;
    }

    /**
     * The condition whose value the named crud property holds, or null.
     */
    public ConditionInfo getCondition(String parameter) {
        for (ConditionInfo condition : conditions) {
            // The first match wins.
            if (condition.getParameter().equals(parameter)) {
                return condition;
            }
        }
        return null;
    }

    public static CrudMeta getMeta(Class<? extends Crud> crudType) throws Exception {
        // Concurrent first calls may both parse the class; the later put replaces the earlier
        // result.
        CrudMeta meta = METAS.get(crudType);
        if (meta == null) {
            meta = new CrudMeta(parseConditions(crudType));
            METAS.put(crudType, meta);
        }
        return meta;
    }

    @SuppressWarnings("unchecked")
    private static List<ConditionInfo> parseConditions(Class<? extends Crud> crudType) throws Exception {
        // Cruds without an entity have no conditions.
        if (!EntityBaseCrud.class.isAssignableFrom(crudType)) {
            return Collections.emptyList();
        }
        Class<?> entityType = CrudUtils.getEntityType((Class) crudType);
        List<String> fields = CrudConfig.getPersistenceDialect().getConditionFields(entityType);
        List<ConditionInfo> conditions = new ArrayList<>();
        String basePackage = Crud.class.getPackage().getName();
        for (PropertyInfo property : BeanUtils.getProperties(crudType, null)) {
            Method getter = property.getGetter();
            // The getter's declaring class decides. Getters declared in the Crud package or its
            // subpackages are skipped, but a getter overridden in another package makes the
            // property a condition.
            if (getter == null || !property.isWritable()
                    || getter.getDeclaringClass().getName().startsWith(basePackage + ".")) {
                continue;
            }
            String name = property.getName();
            Class<?> type = property.getType();
            // An exact field name is checked first, so a field that is itself named fooLike gives
            // an "=" condition, not a like one.
            if (fields.contains(name)) {
                boolean multiple = type.isArray() || Collection.class.isAssignableFrom(type);
                conditions.add(new ConditionInfo(name, name, multiple ? "in" : "=", type));
            } else if (name.endsWith("Like") && fields.contains(cut(name, "Like"))) {
                conditions.add(new ConditionInfo(cut(name, "Like"), name, "like", type));
            } else if (name.endsWith("Start") && fields.contains(cut(name, "Start"))) {
                conditions.add(new ConditionInfo(cut(name, "Start"), name, ">=", type));
            } else if (name.endsWith("End") && fields.contains(cut(name, "End"))) {
                // priceEnd with field price gives price <= :priceEnd. dayEnd of type LocalDate
                // gives day < :dayEnd.
                conditions.add(new ConditionInfo(cut(name, "End"), name, isWholeDays(type) ? "<" : "<=", type));
            }
        }
        return conditions;
    }

    private static String cut(String name, String suffix) {
        // Assumes the suffix is present; every caller checks endsWith first.
        return name.substring(0, name.length() - suffix.length());
    }

    /**
     * The types whose end values the crud parameter converters move on by one day or month.
     */
    private static boolean isWholeDays(Class<?> type) {
        String name = type.getName();
        // Joda types are matched by name, so Joda does not need to be on the class path.
        return type == LocalDate.class || type == YearMonth.class || name.equals("org.joda.time.LocalDate")
                || name.equals("org.joda.time.YearMonth") || name.equals("org.joda.time.MonthDay");
    }
}
