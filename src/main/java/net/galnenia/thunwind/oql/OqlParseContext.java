/*
 * Holds the state of one OQL parse: parameter numbering, the alias-to-table map, a stack of table
 * scopes and the SQL aliases already handed out, plus a static helper that finds a common Java
 * type for two operands. Parameters are either anonymous, numbered from 1 by getParameterIndex, or
 * named via setNamedParameter, and one context refuses to mix the two. Table scopes behave as a
 * stack: pushTables opens a scope, addTable adds to the current top, and popTables closes it.
 * match returns null when two types cannot be combined.
 */
package net.galnenia.thunwind.oql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import net.galnenia.commons.grammar.GrammarContext;
import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.dialect.Dialect;

public class OqlParseContext extends GrammarContext {
    private PersistenceManager manager;
    private OqlTable table;
    /**
     * Next anonymous parameter number; it starts at 1, so a value above 1 means an anonymous
     * parameter was already issued.
     */
    private int parameterIndex = 1;
    private boolean namedParameter;
    private boolean parameterNullable = true;

    private String pack;

    // alias => table
    private Map<String, OqlTable> aliasMap;
    /**
     * The head of the list is the current scope, since push, pop and peek all work at the front.
     */
    private Deque<Set<OqlTable>> tablesStack = new LinkedList<>();

    /**
     * Aliases already issued, kept lower-cased so clashes are found regardless of case; created on
     * first use.
     */
    private Set<String> sqlAliasSet;
    private boolean allowParameter = true;

    public OqlParseContext(PersistenceManager manager, String pack) {
        this.manager = manager;
        this.pack = pack;
    }

    /**
     * Single-table context; both the alias map and the pushed scope are immutable Collections
     * singletons, so addTable cannot add to this scope.
     */
    OqlParseContext(PersistenceManager manager, OqlTable table, String pack) {
        this.manager = manager;
        this.table = table;
        this.pack = pack;
        this.aliasMap = Collections.singletonMap(table.getAliasName(), table);
        pushTables(Collections.singleton(table));
    }

    /**
     * Hands out the current number and then increments it, so successive calls return 1, 2, 3.
     */
    public int getParameterIndex() throws GrammarException {
        if (!allowParameter) {
            throw new GrammarException("may not contains parameter");
        }
        if (namedParameter) {
            throw new GrammarException("anonymous parameter and onymous parameter cannot be use" +
                    " in a oql");
        }
        return parameterIndex++;
    }

    /**
     * Refused once getParameterIndex has advanced the counter past 1, keeping named and anonymous
     * parameters exclusive.
     */
    public void setNamedParameter() throws GrammarException {
        if (!allowParameter) {
            throw new GrammarException("may not contains parameter");
        }
        if (parameterIndex > 1) {
            throw new GrammarException("anonymous parameter and onymous parameter cannot be use" +
                    " in a oql");
        }
        namedParameter = true;
    }

    public Dialect getDialect() {
        return manager.getDialect();
    }

    public boolean isParameterNullable() {
        return parameterNullable;
    }

    void setParameterNullable(boolean parameterNullable) {
        this.parameterNullable = parameterNullable;
    }

    void setAllowParameter(boolean allowParameter) {
        this.allowParameter = allowParameter;
    }

    public PersistenceManager getManager() {
        return manager;
    }

    public String getPack() {
        return pack;
    }

    public OqlTable getTable() {
        return table;
    }

    Map<String, OqlTable> getAliasMap() {
        return aliasMap;
    }

    void setAliasMap(Map<String, OqlTable> aliasMap) {
        this.aliasMap = aliasMap;
    }

    Deque<Set<OqlTable>> getTablesStack() {
        return tablesStack;
    }

    void pushTables(Set<OqlTable> tables) {
        this.tablesStack.push(tables);
    }

    Set<OqlTable> popTables() {
        return this.tablesStack.pop();
    }

    void addTable(OqlTable table) {
        // Needs a non-empty stack whose top set is mutable; peek on an empty deque returns null.
        this.tablesStack.peek().add(table);
    }

    public String getSqlAlias(String alias) throws PersistenceException {
        if (sqlAliasSet == null) {
            sqlAliasSet = new HashSet<>();
        }

        // With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name.
        int index = alias.lastIndexOf('.');
        alias = alias.substring(index + 1);

        alias = StringUtils.firstLetterLower(alias);
        // A keyword gets a trailing underscore before the uniqueness check, so the base itself
        // cannot collide with SQL syntax.
        if (manager.getDialect().isKeyWord(alias, manager)) {
            alias = alias + "_";
        }
        String baseAlias = alias;
        int suffix = 1;
        // Example: "a.b.OrderItem" gives "orderItem" first, then "orderItem_1", then "orderItem_2"
        // on later calls.
        while (sqlAliasSet.contains(alias.toLowerCase())) {
            alias = baseAlias + "_" + suffix;
            suffix++;
        }
        sqlAliasSet.add(alias.toLowerCase());
        return alias;
    }

    public Class match(Class type1, Class type2) throws PersistenceException {
        return match(type1, type2, manager);
    }

    public static Class match(Class type1, Class type2, PersistenceManager manager) throws PersistenceException{
        // void counts as no type, so a void side yields the other type.
        if (type1 == void.class) type1 = null;
        if (type2 == void.class) type2 = null;
        if (type1 == type2) return type1;
        if (type1 == null) return type2;
        if (type2 == null) return type1;

        // Enums are replaced by the value type the manager maps them to, and AdvancedEnum types by
        // the value type from DataConvert, so later checks compare stored types.
        if (type1 != null) {
            if (type1.isEnum())
                type1 = manager.getEnumerated(type1).getValueType();
            else if (AdvancedEnum.class.isAssignableFrom(type1))
                type1 = DataConvert.getValueType(type1);
        }
        if (type2 != null) {
            if (type2.isEnum())
                type2 = manager.getEnumerated(type2).getValueType();
            else if (AdvancedEnum.class.isAssignableFrom(type2))
                type2 = DataConvert.getValueType(type2);
        }

        // Branch order sets precedence: characters, strings, calendars, dates, then numbers from
        // widest (BigDecimal) to narrowest, so the first matching side decides the result.
        if ((type1 == Character.class || type1 == char.class) && (type2 == Character.class || type2 == char.class)) {
            return Character.class;
        } else if (DataConvert.isString(type1)) {
            return DataConvert.isString(type2) ? String.class : null;
        } else if (Calendar.class.isAssignableFrom(type1) && Calendar.class.isAssignableFrom(type2)) {
            return Calendar.class;
        } else if (DataConvert.isDate(type1)) {
            return DataConvert.isDate(type2) ? Date.class : null;
        } else if (type1 == BigDecimal.class) {
            return DataConvert.isNumber(type2) ? BigDecimal.class : null;
        } else if (type2 == BigDecimal.class) {
            return DataConvert.isNumber(type1) ? BigDecimal.class : null;
        } else if (type1 == BigInteger.class) {
            // BigInteger paired with a non-integer number such as Double widens to BigDecimal,
            // because this branch comes before the Double check.
            if (DataConvert.isInteger(type2))
                return BigInteger.class;
            else if (DataConvert.isNumber(type2))
                return BigDecimal.class;
            else
                return null;
        } else if (type2 == BigInteger.class) {
            if (DataConvert.isInteger(type1))
                return BigInteger.class;
            else if (DataConvert.isNumber(type1))
                return BigDecimal.class;
            else
                return null;
        } else if (type1 == Double.class || type1 == double.class) {
            return DataConvert.isNumber(type2) ? Double.class : null;
        } else if (type2 == Double.class || type2 == double.class) {
            return DataConvert.isNumber(type1) ? Double.class : null;
        } else if (type1 == Float.class || type1 == float.class) {
            return DataConvert.isNumber(type2) ? Float.class : null;
        } else if (type2 == Float.class || type2 == float.class) {
            return DataConvert.isNumber(type1) ? Float.class : null;
        } else if (type1 == Long.class || type1 == long.class) {
            // Long with Integer gives Long; Long with Double never reaches here, since the Double
            // branch has already returned Double.
            return DataConvert.isInteger(type2) ? Long.class : null;
        } else if (type2 == Long.class || type2 == long.class) {
            return DataConvert.isInteger(type1) ? Long.class : null;
        } else if (type1 == Integer.class || type1 == int.class || type1.isEnum()) {
            return DataConvert.isInteger(type2) ? Integer.class : null;
        } else if (type2 == Integer.class || type2 == int.class || type2.isEnum()) {
            return DataConvert.isInteger(type1) ? Integer.class : null;
        } else if (type1 == Short.class || type1 == short.class) {
            return DataConvert.isInteger(type2) ? Short.class : null;
        } else if (type2 == Short.class || type2 == short.class) {
            return DataConvert.isInteger(type1) ? Short.class : null;
        } else if ((type1 == Byte.class || type1 == byte.class) && (type2 == Byte.class || type2 == byte.class)) {
            return Byte.class;
        } else {
            // Null signals the operand types are incompatible, for example a String paired with an
            // Integer.
            return null;
        }
    }
}
