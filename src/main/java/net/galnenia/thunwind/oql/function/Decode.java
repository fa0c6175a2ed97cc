/*
 * Gives decode a type matched over all its results and writes it as a dialect case over the value.
 */
package net.galnenia.thunwind.oql.function;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.KeyValue;
import net.galnenia.thunwind.PersistenceException;
import net.galnenia.thunwind.dialect.Dialect;
import net.galnenia.thunwind.oql.OqlFunctionExpression;
import net.galnenia.thunwind.oql.OqlParseContext;
import net.galnenia.thunwind.oql.ValueOqlExpression;

/**
 * decode(value, search1, result1, search2, result2, ..., [otherResult]): the result of the first
 * search equal to value, else otherResult (or null).
 */
public class Decode extends BaseFunctionGenerator {

    public Decode() {
        // The value, one search and one result are the minimum; there is no upper limit and no
        // data types.
        super("decode", 3, Integer.MAX_VALUE, null);
    }

    @Override
    protected Class getResultType(OqlFunctionExpression expression, OqlParseContext context) throws PersistenceException {
        super.getResultType(expression, context);
        ValueOqlExpression[] parameters = expression.getParameters();
        Class<?> type = null;
        // The results sit at indexes 2, 4, ...; e.g. decode(v, s1, r1, s2, r2, d) has length 6, so
        // the loop matches r1 and r2, and the even length then adds d at index 5.
        for (int i = 2; i < parameters.length; i += 2) {
            type = context.match(type, parameters[i].getType());
        }
        if (parameters.length % 2 == 0) {
            type = context.match(type, parameters[parameters.length - 1].getType());
        }
        return type;
    }

    @Override
    protected String createSql(OqlFunctionExpression expression, String[] sqls, Dialect dialect) {
        List<KeyValue<String>> rows = new ArrayList<>();
        // Pairs (1,2), (3,4), ...; with an even length the last item has no pair and becomes the
        // default instead of null.
        for (int i = 1; i + 1 < sqls.length; i += 2) {
            rows.add(new KeyValue<>(sqls[i], sqls[i + 1]));
        }
        return dialect.createCaseSql(sqls[0], rows, sqls.length % 2 == 0 ? sqls[sqls.length - 1] : "null");
    }
}
