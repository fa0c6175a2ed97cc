package net.galnenia.crud.view.components;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.TypeValue;
import net.galnenia.crud.view.CrudViewUtils;

/**
 * A component that shows and posts a value: its expression (a property path such as
 * "entity.name", or another expression) is read from the model for the value, and names the field.
 */
public abstract class ValueComponent<T> extends AbstractComponent<T> {

    private final String expression;

    protected ValueComponent(String expression) {
        this.expression = expression;
    }

    /**
     * The value with its declared type, when the expression is a property path; else null.
     */
    public TypeValue getTypeValue(Object model) throws Exception {
        // Any other kind of expression has no declared type, so null is returned, not a guess.
        return BeanUtils.isVariable(expression) ? BeanUtils.getExpressionTypeValue(expression, model, true) : null;
    }

    /**
     * The value of the expression for the model.
     */
    public Object getValue(Object model) throws Exception {
        // A null expression gives a null value without evaluating anything.
        return expression == null ? null : CrudViewUtils.eval(expression, model);
    }

    /**
     * The field name: the expression after the prefix, if there is one ("list[2]" and "name" give
     * "list[2].name").
     */
    public String getExpression(String prefix) {
        // A null or empty prefix leaves the expression unchanged.
        return StringUtils.isEmpty(prefix) ? expression : prefix + "." + expression;
    }

    /**
     * The expression as it was set, without any prefix.
     */
    public String getRealExpression() {
        return expression;
    }
}
