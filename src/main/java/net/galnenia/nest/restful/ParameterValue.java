package net.galnenia.nest.restful;

/**
 * A parameter with a fixed value, e.g. a header set on the service type or in the factory config.
 * A String value may hold "${...}" expressions, resolved at call time.
 */
public class ParameterValue extends Parameter {
    /**
     * Any object. Only a String value is searched for "${...}" expressions.
     */
    private Object value;

    public ParameterValue(ParameterType type, String name, Object value) {
        super(type, name);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
