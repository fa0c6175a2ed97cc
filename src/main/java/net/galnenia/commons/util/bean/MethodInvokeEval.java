package net.galnenia.commons.util.bean;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.galnenia.commons.util.BeanUtils;

/**
 * An expression evaluated for a method call: the target object is the context and each argument
 * is a variable named after its parameter.
 */
public class MethodInvokeEval {

    private final String expression;
    private final String[] parameterNames;

    /**
     * parameterNames may be null; then the expression sees no variables.
     */
    public MethodInvokeEval(String expression, String[] parameterNames) {
        this.expression = expression;
        this.parameterNames = parameterNames;
    }

    public MethodInvokeEval(String expression, Method method) throws Exception {
        this(expression, BeanUtils.getParameterNames(method));
    }

    public Object eval(Object obj, Object... parameters) throws Exception {
        Map<String, Object> variables = new HashMap<>();
        // Names and arguments pair by position; extra ones on either side and null names are
        // dropped.
        if (parameterNames != null && parameters != null) {
            for (int i = 0; i < parameterNames.length && i < parameters.length; i++) {
                if (parameterNames[i] != null) {
                    variables.put(parameterNames[i], parameters[i]);
                }
            }
        }
        return BeanUtils.eval(expression, obj, variables);
    }
}
