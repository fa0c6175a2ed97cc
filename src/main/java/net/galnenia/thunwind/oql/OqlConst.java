/*
 * Holds an OQL literal's source text, its Java type and its value: the SQL for a literal is its
 * text as written, at both parse and make time, while getConstValue supplies the parsed value.
 */
package net.galnenia.thunwind.oql;

import java.io.Serializable;
import java.math.BigDecimal;

import net.galnenia.thunwind.PersistenceException;

/**
 * A literal. TRUE, FALSE, NULL and NOTNULL (the right side of "is not") are shared, and UNCERTAIN
 * marks a value whose optional parameter was left out; callers compare them by identity.
 */
public class OqlConst extends SimpleOqlExpression {
    public static final OqlConst TRUE = new OqlConst("true", boolean.class, Boolean.TRUE);
    public static final OqlConst FALSE = new OqlConst("false", boolean.class, Boolean.FALSE);
    public static final OqlConst NULL = new OqlConst("null", void.class, null);
    public static final OqlConst NOTNULL = new OqlConst("not null", void.class, null);
    /**
     * UNCERTAIN has no type and no value, and is the one instance isConst reports as not constant.
     */
    public static final OqlConst UNCERTAIN = new OqlConst("#", null, null);

    private final String text;
    private final Class<?> type;
    private final Serializable value;

    private OqlConst(String text, Class<?> type, Serializable value) {
        this.text = text;
        this.type = type;
        this.value = value;
    }

    /**
     * A quoted string as written, e.g. 'it''s'.
     */
    public static OqlConst string(String text) {
        // The text keeps its quotes for SQL, while the value drops the outer quote at each end and
        // turns each doubled quote into one, so 'it''s' becomes it's.
        return new OqlConst(text, String.class, text.substring(1, text.length() - 1).replace("''", "'"));
    }

    /**
     * Whole numbers become Integer, Long or BigDecimal by size; others Double.
     */
    public static OqlConst number(String text) {
        Serializable value;
        // A dot or an exponent makes it a Double, e.g. "1.5" or "2e3"; otherwise size picks the
        // type: "42" gives Integer, "3000000000" is above 2147483647 so it gives Long, and
        // anything above the long range stays BigDecimal.
        if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            value = Double.valueOf(text);
        } else {
            BigDecimal decimal = new BigDecimal(text);
            if (decimal.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                value = decimal.intValue();
            } else if (decimal.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
                value = decimal.longValue();
            } else {
                value = decimal;
            }
        }
        // The type is the value's boxed class, e.g. Integer.class, not int.class.
        return new OqlConst(text, value.getClass(), value);
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public void init(OqlParseContext context) {
    }

    @Override
    protected String createSql(OqlMakeContext context) {
        return text;
    }

    @Override
    protected String createTempSql(OqlParseContext context) {
        return text;
    }

    @Override
    public boolean isConst() {
        return this != UNCERTAIN;
    }

    @Override
    public Serializable getConstValue(OqlMakeContext context) throws PersistenceException {
        return value;
    }
}
