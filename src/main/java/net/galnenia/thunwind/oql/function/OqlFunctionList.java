/*
 * Builds a single registry of the built-in OQL functions and hands out its entries by name. The
 * singleton runs all registration once, filling two maps that share keys for generator-backed
 * names. Each such name maps to a plain BaseOqlFunction in one map and to its FunctionGenerator in
 * the other. The generators, often anonymous subclasses, decide a call's argument checks and
 * result type, whether it folds to a constant and to which value, and the SQL it emits in the
 * parse phase (OqlParseContext) and the make phase (OqlMakeContext). Names registered with a
 * function object directly, such as format, have no generator entry.
 */
package net.galnenia.thunwind.oql.function;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import net.galnenia.commons.grammar.GrammarException;
import net.galnenia.commons.util.AdvancedEnum;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.DataConvert;
import net.galnenia.commons.util.DateUtils;
import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.PersistenceManager;
import net.galnenia.thunwind.map.ColumnMap;
import net.galnenia.thunwind.oql.OqlCollection;
import net.galnenia.thunwind.oql.OqlConst;
import net.galnenia.thunwind.oql.OqlDateFormatExpression;
import net.galnenia.thunwind.oql.OqlDistinctParameter;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlMakeContext;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * OQL函数管理器，此类中包含了系统支持的所有OQL函数
 */
public class OqlFunctionList {
    /**
     * Created during class initialization, so the full function table exists before any caller can
     * read INSTANCE. The private constructor means no other instance can be made.
     */
    public static final OqlFunctionList INSTANCE = new OqlFunctionList();
    /**
     * Function objects keyed by OQL name. A second put under the same name replaces the first, so
     * the last registration of a name wins.
     */
    private final Map<String, OqlFunction> functions = new CollectionUtils.IgnoreCaseMap<String, OqlFunction>(); //OQL函数Map
    /**
     * Generators keyed by the same names as in functions. Only names registered through the
     * FunctionGenerator overload of addFunction get an entry here.
     */
    private final Map<String, FunctionGenerator> generators = new CollectionUtils.IgnoreCaseMap<String, FunctionGenerator>();

    /**
     * Registration runs here rather than lazily, so both maps are complete as soon as the
     * singleton exists.
     */
    private OqlFunctionList() {
        initFunctions();
    }

    /**
     * Fills both maps in one pass. Order would only matter if a name were registered twice, in
     * which case the later call overrides the earlier one.
     */
    private void initFunctions() {
        // The three bitwise functions share one generator class and differ only in the name passed
        // to it.
        addFunction("bit_and", new BitFunctionGenerator("bit_and"));
        addFunction("bit_or", new BitFunctionGenerator("bit_or"));
        addFunction("bit_xor", new BitFunctionGenerator("bit_xor"));
        addFunction("abs", new NumberFunctionGenerator("abs", 1) {
            // The super call's return value is discarded, so it runs only for its own checks on
            // the expression. The result keeps the argument's numeric type where possible, so abs
            // over an Integer column stays Integer. Enum and AdvancedEnum arguments map to their
            // stored value type, and an unknown or non-numeric type falls back to Double.
            protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                super.getResultType(expression, context);
                Class type = expression.getParameters()[0].getType();
                if (type == null) {
                    return Double.class;
                } else if (DataConvert.isNumber(type)) {
                    return type;
                } else if (type.isEnum()) {
                    // For a Java enum the type comes from the persistence manager's enum mapping,
                    // so abs of an enum column has the type in which that enum is stored.
                    return context.getManager().getEnumerated(type).getValueType();
                } else if (AdvancedEnum.class.isAssignableFrom(type)) {
                    return DataConvert.getValueType(type);
                } else {
                    return Double.class;
                }
            }

            // Folding to a constant is allowed only when exactly one argument is given and that
            // argument is itself constant. Any other shape is left for SQL.
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            // Returns a value only for the shape isConst accepts. A null constant argument, or a
            // value DataConvert cannot turn into a Double, yields null.
            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    // Byte and Short unbox and widen to int before Math.abs, so the folded result
                    // is an Integer; for example, a Byte of -5 becomes the Integer 5.
                    if (value instanceof Byte) {
                        return Math.abs((Byte)value);
                    } else if (value instanceof Short) {
                        return Math.abs((Short)value);
                    } else if (value instanceof Integer) {
                        // Math.abs returns Integer.MIN_VALUE unchanged, because its positive
                        // counterpart does not fit in an int.
                        return Math.abs((Integer)value);
                    } else if (value instanceof Float) {
                        return Math.abs((Float)value);
                    } else if (value instanceof Double) {
                        return Math.abs((Double)value);
                    } else if (value != null) {
                        Double v = DataConvert.convertType(Double.class, value);
                        if (v != null) {
                            return Math.abs(v);
                        }
                    }
                }
                return null;
            }
        });
        // sign is typed as Integer whatever its argument's type.
        addFunction("sign", new NumberFunctionGenerator("sign", 1, Integer.class));
        addFunction("mod", new NumberFunctionGenerator("mod", 2) {
            // mod needs both operand types. If either is unknown the result is Double. Otherwise
            // enum and AdvancedEnum operands are replaced by their stored value types, and when
            // both are then numeric, context.match picks the common type of the pair.
            protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                super.getResultType(expression, context);
                Class type1 = expression.getParameters()[0].getType();
                Class type2 = expression.getParameters()[1].getType();
                if (type1 == null || type2 == null) {
                    return Double.class;
                } else {
                    if (type1 != null) {
                        if (type1.isEnum()) {
                            type1 = context.getManager().getEnumerated(type1).getValueType();
                        } else if (AdvancedEnum.class.isAssignableFrom(type1)) {
                            type1 = DataConvert.getValueType(type1);
                        }
                    }
                    if (type2 != null) {
                        if (type2.isEnum()) {
                            type2 = context.getManager().getEnumerated(type2).getValueType();
                        } else if (AdvancedEnum.class.isAssignableFrom(type2)) {
                            type2 = DataConvert.getValueType(type2);
                        }
                    }
                    // Only a numeric pair reaches context.match; a String operand, for example,
                    // makes the result Double.
                    if (DataConvert.isNumber(type1) && DataConvert.isNumber(type2)) {
                        return context.match(type1, type2);
                    } else {
                        return Double.class;
                    }
                }
            }
        });
        // floor and ceil are typed as Long whatever their argument's type.
        addFunction("floor", new NumberFunctionGenerator("floor", 1, Long.class));
        addFunction("ceil", new NumberFunctionGenerator("ceil", 1, Long.class));
        // round and trunc are built with the counts 1 and 2 and Double as the base result type.
        // The overrides narrow the one-argument form.
        addFunction("round", new NumberFunctionGenerator("round", 1, 2, Double.class) {
            protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                super.getResultType(expression, context);
                // With one argument the value is rounded to a whole number, hence Long. With a
                // precision argument, as in round(x, 2), the result keeps a fraction and is typed
                // Double.
                return expression.getParameters().length == 1 ? Long.class : Double.class;
            }
        });
        addFunction("trunc", new NumberFunctionGenerator("trunc", 1, 2, Double.class) {
            protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                super.getResultType(expression, context);
                return expression.getParameters().length == 1 ? Long.class : Double.class;
            }
        });
        // These math functions pass only a name and an argument count, so their result type is
        // whatever NumberFunctionGenerator decides. pi is registered with a count of 0.
        addFunction("exp", new NumberFunctionGenerator("exp", 1));
        addFunction("ln", new NumberFunctionGenerator("ln", 1));
        addFunction("log", new NumberFunctionGenerator("log", 2));
        addFunction("power", new NumberFunctionGenerator("power", 2));
        addFunction("sqrt", new NumberFunctionGenerator("sqrt", 1));
        addFunction("pi", new NumberFunctionGenerator("pi", 0));
        addFunction("cos", new NumberFunctionGenerator("cos", 1));
        addFunction("sin", new NumberFunctionGenerator("sin", 1));
        addFunction("tan", new NumberFunctionGenerator("tan", 1));
        addFunction("acos", new NumberFunctionGenerator("acos", 1));
        addFunction("asin", new NumberFunctionGenerator("asin", 1));
        addFunction("atan", new NumberFunctionGenerator("atan", 1));

        // String functions list one DataType per parameter after the count and result type, so
        // concat expects two strings and yields a String.
        addFunction("concat", new BaseFunctionGenerator("concat", 2, String.class, DataType.string, DataType.string));
        addFunction("length", new BaseFunctionGenerator("length", 1, Long.class));
        // substring is built with the counts 2 and 3 and three DataTypes, so its optional third
        // argument is typed as a number like the second.
        addFunction("substring", new BaseFunctionGenerator("substring", 2, 3, String.class, DataType.string, DataType.number, DataType.number));
        addFunction("left", new BaseFunctionGenerator("left", 2, String.class, DataType.string, DataType.number));
        addFunction("right", new BaseFunctionGenerator("right", 2, String.class, DataType.string, DataType.number));
        addFunction("instring", new BaseFunctionGenerator("instring", 2, Integer.class, DataType.string, DataType.string));
        addFunction("replace", new BaseFunctionGenerator("replace", 3, String.class, DataType.string, DataType.string, DataType.string));
        addFunction("upper", new BaseFunctionGenerator("upper", 1, String.class, DataType.string));
        addFunction("lower", new BaseFunctionGenerator("lower", 1, String.class, DataType.string));
        addFunction("trim", new BaseFunctionGenerator("trim", 1, String.class, DataType.string));
        addFunction("ltrim", new BaseFunctionGenerator("ltrim", 1, String.class, DataType.string));
        addFunction("rtrim", new BaseFunctionGenerator("rtrim", 1, String.class, DataType.string));
        addFunction("reverse", new BaseFunctionGenerator("reverse", 1, String.class, DataType.string));
        // isempty and notempty take one string and are typed Boolean.
        addFunction("isempty", new BaseFunctionGenerator("isempty", 1, Boolean.class, DataType.string));
        addFunction("notempty", new BaseFunctionGenerator("notempty", 1, Boolean.class, DataType.string));

        // sysdate takes no arguments and counts as constant, so it is folded in the application
        // rather than left to the database.
        addFunction("sysdate", new BaseFunctionGenerator("sysdate", 0, Date.class) {
            public boolean isConst(OqlFunctionExpression expression) {
                return true;
            }

            // A new Date is made on each evaluation, so the folded value is the JVM's current time
            // when the expression is made, and two evaluations can differ.
            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) {
                return new Date();
            }
        });
        // year, month, day, weekday and date follow one pattern. They fold only when the single
        // argument is constant, convert it to a Date with DataConvert, and return null if the
        // value is null or cannot be converted.
        addFunction("year", new BaseFunctionGenerator("year", 1, Integer.class, DataType.date) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        Date date = DataConvert.convertType(Date.class, value);
                        if (date != null) {
                            return DateUtils.getYear(date);
                        }
                    }
                }
                return null;
            }
        });
        addFunction("month", new BaseFunctionGenerator("month", 1, Integer.class, DataType.date) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        Date date = DataConvert.convertType(Date.class, value);
                        if (date != null) {
                            // Unlike year, day and weekday, month shifts its helper's value up by
                            // one before returning it.
                            return DateUtils.getMonth(date) + 1;
                        }
                    }
                }
                return null;
            }
        });
        addFunction("day", new BaseFunctionGenerator("day", 1, Integer.class, DataType.date) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        Date date = DataConvert.convertType(Date.class, value);
                        if (date != null) {
                            return DateUtils.getDate(date);
                        }
                    }
                }
                return null;
            }
        });
        addFunction("weekday", new BaseFunctionGenerator("weekday", 1, Integer.class, DataType.date) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        Date date = DataConvert.convertType(Date.class, value);
                        if (date != null) {
                            // weekday folds through DateUtils.getDay, while day uses
                            // DateUtils.getDate.
                            return DateUtils.getDay(date);
                        }
                    }
                }
                return null;
            }
        });
        addFunction("date", new BaseFunctionGenerator("date", 1, Date.class, DataType.date) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        Date date = DataConvert.convertType(Date.class, value);
                        if (date != null) {
                            // date folds to DateUtils.truncate of the converted value, keeping the
                            // declared Date result type.
                            return DateUtils.truncate(date);
                        }
                    }
                }
                return null;
            }
        });
        // addday and addmonth fold only when both the date and the amount are constant.
        addFunction("addday", new BaseFunctionGenerator("addday", 2, Date.class, DataType.date, DataType.number) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 2 && parameters[0].isConst() && parameters[1].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 2) {
                    Object value1 = parameters[0].getConstValue(context);
                    Object value2 = parameters[1].getConstValue(context);
                    if (value1 != null && value2 != null) {
                        Date date = DataConvert.convertType(Date.class, value1);
                        // The amount is converted to Integer. If either conversion returns null,
                        // nothing is computed and null comes back.
                        Integer day = DataConvert.convertType(Integer.class, value2);
                        if (date != null && day != null) {
                            return DateUtils.addDate(date, day);
                        }
                    }
                }
                return null;
            }
        });
        addFunction("addmonth", new BaseFunctionGenerator("addmonth", 2, Date.class, DataType.date, DataType.number) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 2 && parameters[0].isConst() && parameters[1].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 2) {
                    Object value1 = parameters[0].getConstValue(context);
                    Object value2 = parameters[1].getConstValue(context);
                    if (value1 != null && value2 != null) {
                        Date date = DataConvert.convertType(Date.class, value1);
                        Integer day = DataConvert.convertType(Integer.class, value2);
                        if (date != null && day != null) {
                            return DateUtils.addMonth(date, day);
                        }
                    }
                }
                return null;
            }
        });
        // datediff folds only when both date arguments are constant and both convert to Date.
        addFunction("datediff", new BaseFunctionGenerator("datediff", 2, Integer.class, DataType.date, DataType.date) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 2 && parameters[0].isConst() && parameters[1].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 2) {
                    Object value1 = parameters[0].getConstValue(context);
                    Object value2 = parameters[1].getConstValue(context);
                    if (value1 != null && value2 != null) {
                        Date date1 = DataConvert.convertType(Date.class, value1);
                        Date date2 = DataConvert.convertType(Date.class, value2);
                        if (date1 != null && date2 != null) {
                            // The dates are passed in reverse order, so datediff(a, b) folds to
                            // getDaysInterval(b, a) and follows that helper's sign convention.
                            return DateUtils.getDaysInterval(date2, date1);
                        }
                    }
                }
                return null;
            }
        });

        // least and greatest share one class and differ only in the name given to it.
        addFunction("least", new LeastGreatest("least"));
        addFunction("greatest", new LeastGreatest("greatest"));

        // tonumber, tochar and todate fold a constant argument through DataConvert; a null
        // constant folds to null.
        addFunction("tonumber", new BaseFunctionGenerator("tonumber", 1, Double.class) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        return DataConvert.convertType(Double.class, value);
                    }
                }
                return null;
            }
        });
        addFunction("tochar", new BaseFunctionGenerator("tochar", 1, String.class) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        // tochar folds through DataConvert.toString rather than convertType,
                        // unlike tonumber and todate.
                        return DataConvert.toString(value);
                    }
                }
                return null;
            }
        });
        addFunction("todate", new BaseFunctionGenerator("todate", 1, Date.class) {
            public boolean isConst(OqlFunctionExpression expression) {
                ValueOqlExpression[] parameters = expression.getParameters();
                return parameters.length == 1 && parameters[0].isConst();
            }

            public Serializable getConstValue(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 1) {
                    Object value = parameters[0].getConstValue(context);
                    if (value != null) {
                        return DataConvert.convertType(Date.class, value);
                    }
                }
                return null;
            }
        });
        // format is registered as a function object, not a generator, so getGenerator has no entry
        // for it. Its BaseOqlFunction is constructed with the name tochar.
        addFunction("format", new BaseOqlFunction("tochar") {
            // One argument falls through to the base createExpression, which was built under the
            // name tochar. Two arguments produce an OqlDateFormatExpression instead. Zero or more
            // than two arguments are grammar errors.
            public ValueOqlExpression createExpression(ValueOqlExpression[] parameters, OqlParseContext context) throws GrammarException {
                if (parameters.length == 0) {
                    throw new GrammarException("function format must have at least 1 parameter");
                }
                if (parameters.length > 2) {
                    throw new GrammarException("function format can have at most 2 parameters");
                }
                if (parameters.length == 1) {
                    return super.createExpression(parameters, context);
                } else {
                    // The pattern must be an OqlConst of type String so it is known at parse time;
                    // any other String-typed expression is rejected.
                    if (!(parameters[1] instanceof OqlConst) || parameters[1].getType() != String.class) {
                        throw new GrammarException("the 2th parameter of function format must be const string");
                    }
                    // The pattern text is the constant's toString with its first and last
                    // characters dropped, so a text of 12 characters yields the inner 10.
                    String format = parameters[1].toString();
                    return new OqlDateFormatExpression(parameters[0], format.substring(1, format.length() - 1), context);
                }
            }
        });

        // count validates its arguments while typing and builds SQL separately for the parse and
        // make phases. The two-argument form is handed to the base aggregate generator in both
        // phases.
        addFunction("count", new AggregateFunctionGenerator("count") {
            protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                String functionName = expression.getFunctionName();
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 0) {
                    throw new PersistenceException("function " + functionName + " must have at least 1 parameter");
                }
                if (parameters.length > 2) {
                    throw new PersistenceException("function " + functionName + " can have at most 2 parameters");
                }
                // Lob columns are rejected before any other shape check on the first argument.
                if (ColumnMap.isLob(parameters[0].getType())) {
                    throw new PersistenceException("function count cannot be applied to lob column");
                }
                if (parameters.length == 1) {
                    Class type = parameters[0].getType();
                    // A collection argument is cast to OqlCollection and must select a single
                    // value. A subquery selecting several values has element type Object[] and is
                    // rejected.
                    if (type != null && Collection.class.isAssignableFrom(type)) {
                        type = ((OqlCollection)parameters[0]).getElementType();
                        if (type == Object[].class) {
                            throw new PersistenceException("function " + functionName + " cannot apply for query which select more than one value");
                        }
                    }
                } else {
                    // In the two-argument form the second argument must be boolean, primitive or
                    // boxed, and the first must not be a collection.
                    Class type = parameters[1].getType();
                    if (type != Boolean.TYPE && type != Boolean.class) {
                        throw new PersistenceException("type of first parameter for function " + functionName + " must be boolean");
                    }
                    type = parameters[0].getType();
                    if (type != null && Collection.class.isAssignableFrom(type)) {
                        throw new PersistenceException("second parameter for function " + functionName + " cannot be a collection");
                    }
                }
                // Every accepted shape of count is typed Long.
                return Long.class;
            }

            public String generateSql(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                if (expression.getParameters().length == 1) {
                    ValueOqlExpression parameter = expression.getParameters()[0];
                    Class type = parameter.getType();
                    // A boolean argument is counted through a dialect CASE with one pair mapping
                    // the condition to 1 and null as the default, so only rows where the condition
                    // holds are counted. A null from initSql propagates as a null result.
                    if (type == boolean.class || type == Boolean.class) {
                        String sql = parameter.initSql(context);
                        return sql == null ? null : "count(" + context.getManager().getDialect().createCaseSql(null, Collections.singletonList(new KeyValue<String>(sql, "1")), "null") + ")";
                    } else if (type != null && (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))) {
                        String sql = ((OqlCollection)parameter).getAggregateFunctionSql("count", false, context);
                        return sql == null ? null : "(" + sql + ")";
                    } else {
                        // Any other value becomes count of its value SQL; a null value SQL again
                        // yields null.
                        String sql = parameter.getValueSql(context);
                        return sql == null ? null : "count(" + sql + ")";
                    }
                } else {
                    return super.generateSql(expression, context);
                }
            }

            // Make-phase counterpart of the overload above. It works from getSql instead of
            // initSql and has no null checks on the SQL text.
            public String generateSql(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                if (expression.getParameters().length == 1) {
                    ValueOqlExpression parameter = expression.getParameters()[0];
                    Class type = parameter.getType();
                    if (type == boolean.class || type == Boolean.class) {
                        String sql = parameter.getSql(context);
                        // When the condition's SQL is the literal text true, every row qualifies,
                        // so it is shortened to count(*). Any other condition gets the same CASE
                        // form as in the parse phase.
                        if ("true".equals(sql)) {
                            return "count(*)";
                        } else {
                            return "count(" + context.getManager().getDialect().createCaseSql(null, Collections.singletonList(new KeyValue<String>(sql, "1")), "null") + ")";
                        }
                    } else if (type != null && Collection.class.isAssignableFrom(type)) {
                        return "(" + ((OqlCollection)parameter).getAggregateFunctionSql("count", false, context) + ")";
                    } else {
                        return "count(" + parameter.getValueSql(context) + ")";
                    }
                } else {
                    return super.generateSql(expression, context);
                }
            }
        });
        // first accepts exactly one argument. A String argument yields its first character. A
        // non-distinct, single-value collection yields its element type as the result type.
        addFunction("first", new AggregateFunctionGenerator("first") {
            protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                ValueOqlExpression[] parameters = expression.getParameters();
                if (parameters.length == 0) {
                    throw new PersistenceException("function first must have at least 1 parameter");
                }
                if (parameters.length > 1) {
                    throw new PersistenceException("function first can only have 1 parameter");
                }
                ValueOqlExpression parameter = parameters[0];
                if (parameter.getType() == String.class) {
                    return String.class;
                }
                // Any argument that is not a String must be a collection, otherwise typing fails.
                if (!Collection.class.isAssignableFrom(parameter.getType())) {
                    throw new PersistenceException("function first can only be applied to collection");
                }
                if (parameter instanceof OqlDistinctParameter) {
                    throw new PersistenceException("distinct cannot be used in function first");
                } else {
                    Class type = ((OqlCollection)parameters[0]).getElementType();
                    if (type == Object[].class) {
                        throw new PersistenceException("function first cannot apply for query which selects more than one value");
                    } else {
                        return type;
                    }
                }
            }

            // A null initSql propagates as null. A String is cut with the dialect's substring from
            // position 1 for length 1, and a collection's SQL is wrapped in parentheses.
            public String generateSql(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
                ValueOqlExpression parameter = expression.getParameters()[0];
                String sql = parameter.initSql(context);
                if (sql == null) {
                    return null;
                }
                if (parameter.getType() == String.class) {
                    return OqlFunctionExpression.generateSql("substring", context.getDialect(), sql, "1", "1");
                } else {
                    return "(" + sql + ")";
                }
            }

            public String generateSql(OqlFunctionExpression expression, OqlMakeContext context) throws PersistenceException {
                ValueOqlExpression parameter = expression.getParameters()[0];
                String sql = parameter.getSql(context);
                // A make-phase SQL of "#" is returned as is instead of being cut or wrapped.
                if ("#".equals(sql)) {
                    return "#";
                }
                if (parameter.getType() == String.class) {
                    return OqlFunctionExpression.generateSql("substring", context.getDialect(), sql, "1", "1");
                } else {
                    return "(" + sql + ")";
                }
            }
        });

        // sum widens its result. After enums map to their stored type, BigInteger stays BigInteger
        // and any integer type becomes Long, so summing an Integer column yields Long. Other
        // types, and an unknown type, use the numeric aggregate default.
        addFunction("sum", new NumberAggregateFunctionGenerator("sum") {
            protected Class getResultType(Class parameterType, PersistenceManager manager) throws PersistenceException {
                if (parameterType != null) {
                    if (parameterType != null) {
                        if (parameterType.isEnum()) {
                            parameterType = manager.getEnumerated(parameterType).getValueType();
                        } else if (AdvancedEnum.class.isAssignableFrom(parameterType)) {
                            parameterType = DataConvert.getValueType(parameterType);
                        }
                    }
                    if (parameterType == BigInteger.class) {
                        return BigInteger.class;
                    } else if (DataConvert.isInteger(parameterType)) {
                        return Long.class;
                    }
                }
                return super.getResultType(parameterType, manager);
            }
        });
        // avg, std, stdp, var and varp rely on the numeric aggregate's default typing. max and min
        // use the general aggregate generator.
        addFunction("avg", new NumberAggregateFunctionGenerator("avg"));
        addFunction("max", new AggregateFunctionGenerator("max"));
        addFunction("min", new AggregateFunctionGenerator("min"));
        addFunction("std", new NumberAggregateFunctionGenerator("std"));
        addFunction("stdp", new NumberAggregateFunctionGenerator("stdp"));
        addFunction("var", new NumberAggregateFunctionGenerator("var"));
        addFunction("varp", new NumberAggregateFunctionGenerator("varp"));

        // iif, decode, switch, nvl and coalesce each have a dedicated generator class taking no
        // constructor arguments.
        addFunction("iif", new IIf());
        addFunction("decode", new Decode());
        addFunction("switch", new Switch());
        addFunction("nvl", new Nvl());
        addFunction("coalesce", new Coalesce());

        // contains and match share the Contains class and differ only in the boolean passed to it.
        addFunction("contains", new Contains(false));
        addFunction("match", new Contains(true));
    }

    /**
     * 增加一个OQL函数
     *
     * @param functionName 函数名称
     * @param function     OQL函数
     */
    public void addFunction(String functionName, OqlFunction function) {
        // Overwrites any function already stored under the name. The generators map is not
        // touched, so a generator previously stored under that name stays.
        functions.put(functionName, function);
    }

    public void addFunction(String functionName, FunctionGenerator generator) {
        // Each generator-backed name also gets a BaseOqlFunction under the same name, so
        // getFunction finds it and getGenerator returns its generator.
        addFunction(functionName, new BaseOqlFunction(functionName));
        generators.put(functionName, generator);
    }

    /**
     * 根据函数名获取OQL函数
     *
     * @param name 函数名称
     * @return OQL函数
     */
    public OqlFunction getFunction(String name) {
        // Returns null for a name that was never registered.
        return functions.get(name);
    }

    /**
     * Returns null for unregistered names and for names registered only with a function object,
     * such as format.
     */
    public FunctionGenerator getGenerator(String name) {
        return generators.get(name);
    }
}
