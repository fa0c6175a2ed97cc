package net.galnenia.thunwind.oql.operator;

import net.galnenia.commons.util.DataConvert;
import net.galnenia.thunwind.oql.OqlParseContext;

/**
 * "pattern escape 'c'": a like pattern with its escape character. The type of the operation is
 * Escape, which the comparison treats as text.
 */
public class Escape extends AbstractOperationGenerator {

    public Escape() {
        super(" escape ");
    }

    @Override
    protected Class getResultType(Class type1, Class type2, OqlParseContext context) {
        // A null type counts as text. Escape.class only marks the operand of like; it is not a
        // value type.
        return (type1 == null || DataConvert.isString(type1)) && (type2 == null || DataConvert.isString(type2)) ? Escape.class : null;
    }
}
