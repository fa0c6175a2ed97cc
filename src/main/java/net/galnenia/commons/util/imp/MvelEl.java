package net.galnenia.commons.util.imp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mvel2.MVEL;
import org.mvel2.PropertyAccessException;

/**
 * The expression language on MVEL. Expressions are compiled once and cached; names resolve
 * against the variables first, then as properties of the context object.
 */
public class MvelEl {

    public static final MvelEl INSTANCE = new MvelEl();

    private static final int MAX_CACHED = 4096;

    private static volatile boolean emptyPrint;

    private final Map<String, Serializable> compiled = new ConcurrentHashMap<>();

    /**
     * From now on, reading a property of a null value gives null (printed as empty text) instead
     * of the null-property error.
     */
    public static void setEmptyPrint() {
        emptyPrint = true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object eval(String expression, Object ctx, Map<String, ?> vars) throws Exception {
        Serializable s = compiled.get(expression);
        if (s == null) {
            s = MVEL.compileExpression(expression);
            if (compiled.size() >= MAX_CACHED) {
                compiled.clear();
            }
            compiled.put(expression, s);
        }
        try {
            return MVEL.executeExpression(s, ctx, vars == null ? new HashMap() : (Map) vars);
        } catch (RuntimeException ex) {
            if (emptyPrint && isNullPropertyException(ex)) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * True for a name that is neither a variable nor a property of the object it is read on.
     */
    public boolean isNoSuchPropertyException(Throwable th) {
        if (!(th instanceof PropertyAccessException) || isNullPropertyException(th)) {
            return false;
        }
        String message = th.getMessage();
        return message != null && (message.contains("could not access")
                || message.contains("unresolvable property or identifier"));
    }

    /**
     * True for a property or method read on a null value, e.g. "a.b" while a is null.
     */
    public boolean isNullPropertyException(Throwable th) {
        return th instanceof PropertyAccessException && th.getCause() instanceof NullPointerException;
    }
}
